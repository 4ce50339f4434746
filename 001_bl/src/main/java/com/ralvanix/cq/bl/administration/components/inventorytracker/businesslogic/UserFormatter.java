package com.ralvanix.cq.bl.administration.components.inventorytracker.businesslogic;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formats a user as "<given> <family> (<id>)". For example, given name G, family name F and id u1
 * gives "G F (u1)". With no profile names it gives just "(u1)".
 */
public class UserFormatter {
	/* LOGGING INSTANCE */
	private static final Logger LOG = LoggerFactory.getLogger(UserFormatter.class);
	
	
	/**
	 * Get information regarding the user in format <Given Name> <Family Name> (user ID)
	 * @param userManager	Manager to extract user information
	 * @param userId		Id to determine the user on the user manager
	 */
	public String getUserInformation(UserManager userManager, String userId){
		String PROP_FAMILY_NAME = "./profile/familyName";
		String PROP_GIVEN_NAME = "./profile/givenName";
		String STR_SPACE = " ";
		String STR_PARENTHESIS_OPEN = "(";
		String STR_PARENTHESIS_CLOSE = ")";
		
		try {
			Authorizable authorizable = userManager.getAuthorizable(userId);
			StringBuilder userInfoBuilder = new StringBuilder();
			
			// An id with no matching authorizable gives null, not "(id)".
			if(authorizable == null){
				return null;
			}
			
			if(authorizable.hasProperty(PROP_GIVEN_NAME)){
				// Only the first value of a multi-valued profile property is used. A space follows
				// each name part so the id in parentheses stays separated.
				userInfoBuilder.append(authorizable.getProperty(PROP_GIVEN_NAME)[0].getString());
				userInfoBuilder.append(STR_SPACE);
			}
			
			if(authorizable.hasProperty(PROP_FAMILY_NAME)){
				userInfoBuilder.append(authorizable.getProperty(PROP_FAMILY_NAME)[0].getString());
				userInfoBuilder.append(STR_SPACE);
			}
			
			userInfoBuilder.append(STR_PARENTHESIS_OPEN);
			userInfoBuilder.append(userId);
			userInfoBuilder.append(STR_PARENTHESIS_CLOSE);
			
			return userInfoBuilder.toString();

		} catch (RepositoryException e) {
			LOG.error(e.getMessage());
		}
		
		return null;
	}
}
