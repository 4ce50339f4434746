/*
 * Builds a report entity of a requested type from a repository resource. It fills the name, path,
 * creator, creation date, last modifier and last-modified date from the resource's node
 * properties. getProperEntity picks the concrete instance first, then createEntity reads each
 * property in turn. User ids are turned into display strings through UserFormatter, and dates are
 * printed through a formatter fixed to the GMT-05:00 offset. A RepositoryException stops the
 * filling at the step that failed, is logged, and the partly filled entity is still returned.
 */
package com.ralvanix.cq.bl.administration.components.inventorytracker.businesslogic;

import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Campaign;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Entity;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.ExperienceSegmentRecord;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.ExperienceTouchpointRecord;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Page;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Segment;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Teaser;
import com.ralvanix.cq.bl.administration.components.inventorytracker.entity.Touchpoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityFactory {
	
	/**
	 * Twenty-four-hour pattern, so an instant of 17:00 UTC prints as 12:00:00 in the zone below.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * A custom GMT offset ID is a fixed offset, so printed times never shift for daylight saving.
	 */
	private static final String DEFAULT_TIME_ZONE_ID = "GMT-05:00";
	private static final Logger LOG = LoggerFactory.getLogger(EntityFactory.class);
	
	/**
	 * Generates an entity based on the actual entity type.
	 * @param entityResource	Resource have the actual entity data to fill the entity fields
	 * @param entityClass		Type of entity to be created
	 * @return
	 */
	public Entity createEntity(Resource entityResource, Class<?> entityClass) {
		Node entityNode = entityResource.adaptTo(Node.class);
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		// The formatter, not the calendar, decides the zone that the dates are printed in.
		dateFormat.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIME_ZONE_ID));
		// The user manager comes from the resource's own resolver, so names are looked up with
		// that resolver's session.
		UserManager userManager = entityResource.getResourceResolver().adaptTo(UserManager.class);
		UserFormatter userFormatter = new UserFormatter();
		String authorizableId = null;
		// The instance is chosen before any property is read; its class must be one of those
		// listed in getProperEntity.
		Entity newEntity = getProperEntity(entityClass);
		
		try {
			// Without jcr:title the name keeps whatever default the new entity has.
			if(entityNode.hasProperty("jcr:title")){
				newEntity.setName(entityNode.getProperty("jcr:title").getString());
			}
			
			newEntity.setPath(entityNode.getPath());
			
			// UserFormatter gives "Given Family (id)", or null when the id matches no
			// authorizable, so the creator can be null even when the property exists.
			if(entityNode.hasProperty("jcr:createdBy")){
				authorizableId = entityNode.getProperty("jcr:createdBy").getString();
				newEntity.setCreator(userFormatter.getUserInformation(userManager, authorizableId));
			}
			
			if(entityNode.hasProperty("jcr:created")){
				Calendar actualDate = entityNode.getProperty("jcr:created").getDate();
				actualDate.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIME_ZONE_ID));
				newEntity.setCreationDate(dateFormat.format(actualDate.getTime()));
			}
			
			// Reset so that a jcr:createdBy value read above is never reported as the last
			// modifier when neither modified-by property exists.
			authorizableId = null;
			// cq:lastModifiedBy wins; jcr:lastModifiedBy is read only when the cq property is
			// absent.
			if(entityNode.hasProperty("cq:lastModifiedBy")){
				authorizableId = entityNode.getProperty("cq:lastModifiedBy").getString();
			}
			else if(entityNode.hasProperty("jcr:lastModifiedBy")){
				authorizableId = entityNode.getProperty("jcr:lastModifiedBy").getString();
			}
			
			if(authorizableId != null){
				newEntity.setLastModifier(userFormatter.getUserInformation(userManager, authorizableId));
			}
			
			Calendar actualDate = null;
			// Same precedence as for the modifier: cq:lastModified first, jcr:lastModified only as
			// a fallback.
			if(entityNode.hasProperty("cq:lastModified")){
				actualDate = entityNode.getProperty("cq:lastModified").getDate();
			}
			else if(entityNode.hasProperty("jcr:lastModified")){
				actualDate = entityNode.getProperty("jcr:lastModified").getDate();
			}
			
			if(actualDate != null){
				actualDate.setTimeZone(TimeZone.getTimeZone(DEFAULT_TIME_ZONE_ID));
				newEntity.setLastModifiedDate(dateFormat.format(actualDate.getTime()));
			}
			
		} catch (RepositoryException e) {
			// Only the message is logged, and every field after the failing read stays unset.
			LOG.error(e.getMessage());
		}
		return newEntity;
	}
	
	/**
	 * Matches by exact class equality, so a subclass of a listed type does not match, and an
	 * unlisted class yields null.
	 */
	private Entity getProperEntity(Class<?> entityClass){
		Entity newEntity = null;
		if(entityClass.equals(Campaign.class)){
			newEntity = new Campaign();
		}
		else if(entityClass.equals(ExperienceSegmentRecord.class)){
			newEntity = new ExperienceSegmentRecord();
		}
		else if(entityClass.equals(ExperienceTouchpointRecord.class)){
			newEntity = new ExperienceTouchpointRecord();
		}
		else if(entityClass.equals(Teaser.class)){
			newEntity = new Teaser();
		}
		else if(entityClass.equals(Touchpoint.class)){
			newEntity = new Touchpoint();
		}
		else if(entityClass.equals(Page.class)){
			newEntity = new Page();
		}
		else if(entityClass.equals(Segment.class)){
			newEntity = new Segment();
		}
		
		return newEntity;
	}
}
