/*
 * Adds no members of its own to Entity; it serves as a distinct entity type.
 */
package com.ralvanix.cq.bl.administration.components.inventorytracker.entity;

public class Teaser extends Entity {

}
