/*
 * Holds the six strings that describe one product registration entry, with a getter and setter for
 * each. Nothing is validated, so any field may be null or empty.
 */
package com.ibm.akg.registration;

public class RegistrationData {

	/**
	 * Version, release and modification are kept as three separate strings, not one dotted value.
	 */
	private String prodName, featureName, prodVers, prodRel, prodMod, prodID;
	
	/**
	 * Stores each argument as given, in declaration order, with no checks or conversion.
	 */
	public RegistrationData(String prodName, String featureName,
			String prodVers, String prodRel, String prodMod, String prodID) {
		super();
		this.prodName = prodName;
		this.featureName = featureName;
		this.prodVers = prodVers;
		this.prodRel = prodRel;
		this.prodMod = prodMod;
		this.prodID = prodID;
	}
	public String getProdName() {
		return prodName;
	}
	public void setProdName(String prodName) {
		this.prodName = prodName;
	}
	public String getFeatureName() {
		return featureName;
	}
	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}
	public String getProdVers() {
		return prodVers;
	}
	public void setProdVers(String prodVers) {
		this.prodVers = prodVers;
	}
	public String getProdRel() {
		return prodRel;
	}
	public void setProdRel(String prodRel) {
		this.prodRel = prodRel;
	}
	public String getProdMod() {
		return prodMod;
	}
	public void setProdMod(String prodMod) {
		this.prodMod = prodMod;
	}
	public String getProdID() {
		return prodID;
	}
	public void setProdID(String prodID) {
		this.prodID = prodID;
	}
	
	
}
