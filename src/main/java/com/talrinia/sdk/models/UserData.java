/*
 * Carries a user's profile and login data in public fields, with getters and setters over the same
 * fields. The two-argument constructor copies the profile fields from another instance and reads
 * the web credentials from a JSON object. print() writes every field except password to the debug
 * log, and it replaces ePassword with asterisks when it is set.
 */
package com.talrinia.sdk.models;

import com.talrinia.sdk.utils.ELog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
	public String email;
	public int userid;
	public String first_name;
	public String last_name;
	public String social_network_id;
	public String gender;
	public String birthday = "";
	public String platform = "";
	/**
	 * Default value; getApp returns it, and no setter exists.
	 */
	public String app = "wshopping";
	public boolean verified;
	public String password;
	public String ePassword;
	public String eUsername;
	
	public UserData (){
		
	}
	
	/**
	 * Copies only the profile fields. userid, verified and password keep their defaults (0, false,
	 * null). getString throws when a key is missing; the exception is caught here. If "web_user"
	 * is missing, neither credential is set. If only "web_password" is missing, eUsername is set
	 * and ePassword stays null.
	 */
	public UserData (UserData userData, JSONObject jsonUser){
		try{
			this.email = userData.getEmail();
			this.first_name = userData.getFirst_name();
			this.last_name = userData.getLast_name();
			this.gender = userData.getGender();
			this.birthday = userData.getBirthday();
			this.platform = userData.getPlatform();
			this.social_network_id = userData.getSocial_network_id();
			this.eUsername = jsonUser.getString("web_user");
			this.ePassword = jsonUser.getString("web_password");
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	public String getEmail() {
		return email;
	}
	
	public int getUserid() {
		return userid;
	}
	
	public void setUserid(int userid) {
		this.userid = userid;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getFirst_name() {
		return first_name;
	}
	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}
	public String getLast_name() {
		return last_name;
	}
	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}
	
	public String getSocial_network_id() {
		return social_network_id;
	}
	public void setSocial_network_id(String social_network_id) {
		this.social_network_id = social_network_id;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	/**
	 * Returns the primitive field boxed as a Boolean.
	 */
	public Boolean getVerified() {
		return verified;
	}
	/**
	 * The Boolean is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setVerified(Boolean verified) {
		this.verified = verified;
	}	
	
	public String getPassword(){
		return password;
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	public String getEPassword(){
		return this.ePassword;
	}
	
	public void setEPassword(String password){
		this.ePassword = password;
	}
	
	public String getEUsername(){
		return this.eUsername;
	}
	
	public void setEUsername(String username){
		this.eUsername = username;
	}
	
	public String getApp(){
		return this.app;
	}
	
	public void print(){
		ELog.d("UserData Printing", "******************");
		ELog.d("UserData Printing", "- Userid: " + this.userid);
		ELog.d("UserData Printing", "- Email: " + this.email);
		ELog.d("UserData Printing", "- first_name: " + this.first_name);
		ELog.d("UserData Printing", "- last_name: " + this.last_name);
		ELog.d("UserData Printing", "- gender: " + this.gender);
		ELog.d("UserData Printing", "- birthday: " + this.birthday);
		ELog.d("UserData Printing", "- platform: " + this.platform);
		ELog.d("UserData Printing", "- verified: " + this.verified);
		ELog.d("UserData Printing", "- social_network_id: " + this.social_network_id);
		ELog.d("UserData Printing", "- eUsername: " + this.eUsername);
		// Logs asterisks when ePassword is set and "null" when it is not; the plain password field
		// is never logged.
		ELog.d("UserData Printing", "- ePassword: " + (this.ePassword != null ? "******" : null));
		ELog.d("UserData Printing", "******************");
	}
}
