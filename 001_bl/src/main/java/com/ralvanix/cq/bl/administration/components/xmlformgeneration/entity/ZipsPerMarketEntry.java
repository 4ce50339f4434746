/*
 * Mutable holder of one market's zip codes, zip prefixes, counties and zip-code collisions. Each
 * list starts empty (counties in the constructor, the rest at field initialisation) and grows
 * through the add methods; getters return the live lists, so anything added through them is seen
 * by the add methods as well.
 */
package com.ralvanix.cq.bl.administration.components.xmlformgeneration.entity;

import java.util.ArrayList;
import java.util.List;

public class ZipsPerMarketEntry {
	private String market;
	private List<String> zipCodes = new ArrayList<String>();
	private List<String> zipPrefixes = new ArrayList<String>();
	private List<String> counties;
	private List<ZipCodeCollision> collisions = new ArrayList<ZipCodeCollision>();

	public ZipsPerMarketEntry(){
		counties = new ArrayList<String>();
	}
	
	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}
	
	public List<String> getZipCodes() {
		return zipCodes;
	}
	
	public void addZipCode(String zipCode){
		zipCodes.add(zipCode);
	}
	
	public List<String> getZipPrefixes() {
		return zipPrefixes;
	}
	
	public void addZipPrefix(String zipPrefix){
		zipPrefixes.add(zipPrefix);
	}
	
	public void addCounty(String county){
		counties.add(county);
	}
	
	public List<String> getCounties() {
		return counties;
	}
	
	public List<ZipCodeCollision> getCollisions() {
		return collisions;
	}

	public void addZipCollision(ZipCodeCollision zipCodeCollision) {
		collisions.add(zipCodeCollision);
	}
}
