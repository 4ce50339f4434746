/*
 * Runs fixed JCR-SQL2 queries over the subtree /etc/taskmanagement/tasks and hands each to
 * RepositoryUtils.executeSql2Query, returning the list of strings it produces. The type and name
 * literals match constants in AetnaTask: project, projectsubtask, Review Request and
 * actionNamesUpdated. Results are limited to what the given resolver's session is allowed to read.
 */
package com.ralvanix.cq.workflow.dataaccess;

import com.ralvanix.cq.common.cq.utils.RepositoryUtils;

import java.util.List;

import org.apache.sling.api.resource.ResourceResolver;

public class QueryExecutor {


    public List<String> getTaskManagementSlingFolders(ResourceResolver resourceResolver) {

        // Matches sling:Folder nodes at any depth below the tasks root, not just direct children.
        final String STR_QUERY = "SELECT * FROM [nt:base] AS folder WHERE " +
                "ISDESCENDANTNODE([/etc/taskmanagement/tasks]) and " +
                "folder.[jcr:primaryType] = 'sling:Folder'";

        return RepositoryUtils.executeSql2Query(resourceResolver, STR_QUERY);
    }


    public List<String> getActiveReviewTasks(ResourceResolver resourceResolver) {
        // In JCR-SQL2, "is null" matches nodes where the property does not exist. This selects
        // active Review Request subtasks that have no actionNamesUpdated property yet.
        final String STR_QUERY = "SELECT * FROM [nt:base] AS s WHERE ISDESCENDANTNODE([/etc/taskmanagement/tasks]) and " +
                "s.taskTypeName = 'projectsubtask' and s.name = 'Review Request' and s.status = 'ACTIVE' and s.actionNamesUpdated is null";

        return RepositoryUtils.executeSql2Query(resourceResolver, STR_QUERY);
    }

    public List<String> getTaskManagementProjects(ResourceResolver resourceResolver) {

        // Selects every node of task type project beneath the tasks root, whatever its status.
        final String STR_QUERY = "SELECT * FROM [nt:base] AS s WHERE ISDESCENDANTNODE([/etc/taskmanagement/tasks])  and s.taskTypeName = 'project'";

        return RepositoryUtils.executeSql2Query(resourceResolver, STR_QUERY);
    }



}
