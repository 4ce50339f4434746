/*
 * Builds each query as one JCR-SQL2 query on the given session, with values bound as $v0, $v1 and
 * so on in the order the predicates are met. Any predicate type other than path, type, property
 * and daterange throws UnsupportedOperationException here, whereas AEM's QueryBuilder evaluates
 * many more. Through StandIn, results offer only getHits, and hits only getPath, getNode and
 * getResource, so other members such as getTotalMatches throw.
 */
package com.ralvanix.cq.stubs;

import com.day.cq.search.Predicate;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.Query;

import org.apache.sling.api.adapter.AdapterFactory;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Stand-in for the server's QueryBuilder (com.day.cq.search), reached by adapting a
 * ResourceResolver. The predicates the parts use (path, type, property with value or operation
 * like/exists and numbered values, groups with p.or, daterange, p.limit and p.offset) run as one JCR-SQL2
 * query with bound values; names of paths, types and properties, which SQL2 can't bind, are
 * checked instead.
 */
public final class QueryBuilderStandIn implements AdapterFactory {

	private static final Pattern NAME = Pattern.compile("[^\\[\\]'\"]+");

	@Override
	public <T> T getAdapter(Object adaptable, Class<T> type) {
		return type == QueryBuilder.class ? type.cast(StandIn.of(QueryBuilder.class, new Builder((ResourceResolver) adaptable))) : null;
	}

	public static class Builder {
		private final ResourceResolver resolver;

		Builder(ResourceResolver resolver) {
			this.resolver = resolver;
		}

		public Object createQuery(PredicateGroup group, Session session) {
			return new BuiltQuery(resolver, group, session);
		}
	}

	public static class BuiltQuery {
		private final ResourceResolver resolver;
		private final PredicateGroup group;
		private final Session session;
		private long hitsPerPage = 10;
		private long offset;
		private final Map<String, Value> values = new LinkedHashMap<String, Value>();
		private String nodeType = "nt:base";

		BuiltQuery(ResourceResolver resolver, PredicateGroup group, Session session) {
			this.resolver = resolver;
			this.group = group;
			this.session = session;
			if (group.getParameters().containsKey("limit")) {
				hitsPerPage = Long.parseLong(group.getParameters().get("limit"));
			}
			if (group.getParameters().containsKey("offset")) {
				offset = Long.parseLong(group.getParameters().get("offset"));
			}
		}

		public void setHitsPerPage(long hitsPerPage) {
			this.hitsPerPage = hitsPerPage;
		}

		public Result getResult() throws RepositoryException {
			String where = condition(group, session.getValueFactory());
			Query query = session.getWorkspace().getQueryManager().createQuery(
					"SELECT * FROM [" + name(nodeType) + "] AS s" + (where.isEmpty() ? "" : " WHERE " + where),
					Query.JCR_SQL2);
			for (Map.Entry<String, Value> value : values.entrySet()) {
				query.bindValue(value.getKey(), value.getValue());
			}
			if (hitsPerPage > 0) {
				query.setLimit(hitsPerPage);
			}
			query.setOffset(offset);
			List<Hit> hits = new ArrayList<Hit>();
			NodeIterator nodes = query.execute().getNodes();
			while (nodes.hasNext()) {
				hits.add(new Hit(resolver, nodes.nextNode()));
			}
			return new Result(hits);
		}

		private String condition(PredicateGroup predicates, ValueFactory factory) throws RepositoryException {
			List<String> parts = new ArrayList<String>();
			for (Predicate predicate : predicates) {
				String part = predicate instanceof PredicateGroup ? condition((PredicateGroup) predicate, factory)
						: condition(predicate, factory);
				if (!part.isEmpty()) {
					parts.add("(" + part + ")");
				}
			}
			return String.join(predicates.allRequired() ? " AND " : " OR ", parts);
		}

		private String condition(Predicate predicate, ValueFactory factory) throws RepositoryException {
			String type = predicate.getType();
			if (type.equals("path")) {
				return "ISDESCENDANTNODE(s, [" + name(predicate.get("path")) + "])";
			}
			if (type.equals("type")) {
				nodeType = predicate.get("type");
				return "";
			}
			if (type.equals("property")) {
				String property = "s.[" + name(predicate.get("property")) + "]";
				// The operation "not" falls through to an = comparison here, unlike AEM's property
				// predicate, where it matches nodes that lack the property.
				String operation = predicate.get("operation", "equals");
				if (operation.equals("exists")) {
					return property + " IS NOT NULL";
				}
				List<String> parts = new ArrayList<String>();
				for (Map.Entry<String, String> parameter : predicate.getParameters().entrySet()) {
					if (parameter.getKey().matches("(\\d+_)?value")) {
						parts.add(property + (operation.equals("like") ? " LIKE " : operation.equals("unequals") ? " <> " : " = ")
								+ bind(factory.createValue(parameter.getValue())));
					}
				}
				return String.join(predicate.get("and", "false").equals("true") ? " AND " : " OR ", parts);
			}
			if (type.equals("daterange")) {
				String property = "s.[" + name(predicate.get("property")) + "]";
				List<String> parts = new ArrayList<String>();
				if (predicate.get("lowerBound") != null) {
					parts.add(property + " >= " + bind(factory.createValue(date(predicate.get("lowerBound")))));
				}
				if (predicate.get("upperBound") != null) {
					parts.add(property + " <= " + bind(factory.createValue(date(predicate.get("upperBound")))));
				}
				return String.join(" AND ", parts);
			}
			throw new UnsupportedOperationException("predicate " + type);
		}

		private String bind(Value value) {
			String variable = "v" + values.size();
			values.put(variable, value);
			return "$" + variable;
		}

		private static String name(String name) {
			if (name == null || !NAME.matcher(name).matches()) {
				throw new IllegalArgumentException("not a name: " + name);
			}
			return name;
		}

		private static Calendar date(String text) throws RepositoryException {
			Calendar calendar = Calendar.getInstance();
			for (String format : new String[] { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd" }) {
				try {
					calendar.setTime(new SimpleDateFormat(format).parse(text));
					return calendar;
				} catch (ParseException e) {
					// the next format
				}
			}
			throw new RepositoryException("not a date: " + text);
		}
	}

	public static class Result {
		private final List<Hit> hits;

		Result(List<Hit> hits) {
			this.hits = hits;
		}

		public List<Hit> getHits() {
			return hits;
		}
	}

	public static class Hit {
		private final ResourceResolver resolver;
		private final Node node;

		Hit(ResourceResolver resolver, Node node) {
			this.resolver = resolver;
			this.node = node;
		}

		public Node getNode() {
			return node;
		}

		public String getPath() throws RepositoryException {
			return node.getPath();
		}

		public Resource getResource() throws RepositoryException {
			return resolver.getResource(node.getPath());
		}
	}
}
