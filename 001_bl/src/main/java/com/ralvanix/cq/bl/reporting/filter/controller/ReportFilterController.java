package com.ralvanix.cq.bl.reporting.filter.controller;

import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportFilterController {
	
	/** Logger instance. */
    private final Logger log = LoggerFactory.getLogger(getClass());
    
    /** URL parameter for the path to search. */
    private static final String PATH_PARAM  = "path";
    
    /** URL parameter for the type of the node to search. */
    private static final String TYPE_PARAM  = "type";
    
    /** Default Date format **/    
    private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
    
    /** CQ default search date format **/    
    private static final String CQ_DATE_FORMAT = "yyyy-MM-dd";
    
    /** Date node to search upon  */
    private static final String DATE_COLUMN = "cq:time";
    
    /** LowerBound for the range is 00 hours */
    private static final String LOWER_BOUND_HOUR = "T00:00:00.000";
    
    /** UpperBound for the range is the 23h59 */
    private static final String UPPER_BOUND_HOUR = "T23:59:59.999";

    /** Resource of the report */
    private Resource resource;
    
    /** Path where the data is located */
    private String dataPath;
    
    /** Node where the results should be stored */
    private Node searchResults;
    
    /** Type of the object to filter */
    private String type;
    
    /** Filtering Dates */
    private Calendar startDate;
    private Calendar endDate;
    
    private SimpleDateFormat dateFormat;
    
    /** Data Filter controller */
    public ReportFilterController(Resource resource, String searchResultPath,String dataPath) {
    	// Audit events are the default type; setType changes it before doSearch.
    	type = "cq:AuditEvent";
    	this.resource = resource;
    	this.dataPath = dataPath;
    	this.dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    	try {
			// The result folder is created and saved at once. If that fails, searchResults stays
			// null and the error is logged.
			searchResults = JcrUtil.createPath(searchResultPath, "sling:Folder", "sling:Folder",
					resource.getResourceResolver().adaptTo(Session.class), true);
		} catch (RepositoryException e) {
			log.error(e.getMessage(), e);
		}
    }
    
    /** Getters and Setters **/    
	
    public Calendar getStartDate() {
		return startDate;
	}

    /**
     *  Date need to be in the following format: MM/dd/yyyy
     **/
	public void setStartDate(String startDate) throws ParseException {        
		// Input is MM/dd/yyyy; only the date part is used, since doSearch adds its own times.
		this.startDate = Calendar.getInstance();
		this.startDate.setTime(dateFormat.parse(startDate));
	}

	public Calendar getEndDate() {
		return endDate;
	}

	/**
     *  Date need to be in the following format: MM/dd/yyyy
     **/
	public void setEndDate(String endDate) throws ParseException {       
		this.endDate = Calendar.getInstance();        
		this.endDate.setTime(dateFormat.parse(endDate));
	}  	
	
	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}

	public Node getSearchResults() {
		return searchResults;
	}

	public void setSearchResults(Node searchResult) {
		this.searchResults = searchResult;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** Sanitize the report folder deleting all its child nodes */
	public void cleanFolder() {
		// Each removal is saved on its own, so a failure partway keeps the deletions already made.
		try {
			NodeIterator ni = searchResults.getNodes();
			while(ni.hasNext()) {
				Node child = (Node) ni.next();
				child.remove();
				child.getSession().save();
			}
		} catch (RepositoryException e) {
			log.debug(e.getMessage());
		}		
	}
	
	/** Method used to run the filtering **/
	public void doSearch() {
		QueryBuilder builder = resource.getResourceResolver().adaptTo(QueryBuilder.class);
		Session session = resource.getResourceResolver().adaptTo(Session.class);
		DateFormat df = new SimpleDateFormat(CQ_DATE_FORMAT);		
		Map<String, String> map = new HashMap<String, String>();
		Query query;
		
		map.put(PATH_PARAM, dataPath );
		map.put(TYPE_PARAM, type  );
		
		/** Let's put a daterange Constraint on the cq:time param */	
		map.put("daterange.property"	 ,	  DATE_COLUMN	 );           
		// Dates are reformatted to yyyy-MM-dd and padded to the start and end of the day, so both
		// end days are included in full.
		map.put("daterange.lowerBound"	 ,    df.format(startDate.getTime()) + LOWER_BOUND_HOUR);
		map.put("daterange.upperBound"	 ,	  df.format(endDate.getTime()  ) + UPPER_BOUND_HOUR);		
		  
		query = builder.createQuery(PredicateGroup.create(map), session);
		// Zero hits per page makes QueryBuilder return every hit rather than one page.
		query.setHitsPerPage(0);
		
		SearchResult result = query.getResult();
		// Numbering restarts at Result00001 on every call and earlier copies are not removed here;
		// cleanFolder does that.
		int index = 1; /** Keep Record of the index to dynamically create search Node **/
		
		for (final Hit hit : result.getHits()) {		    
		    
		    try {
				// index is incremented before the copy runs, so a failed copy leaves a gap in the
				// numbering. Five-digit padding keeps names in order up to Result99999.
				JcrUtil.copy(hit.getNode(), searchResults, "Result"+String.format("%05d", index++));
				session.save();
			} catch (RepositoryException e) {
				log.debug(e.getMessage());
			}			
		} 
	}
	
}
