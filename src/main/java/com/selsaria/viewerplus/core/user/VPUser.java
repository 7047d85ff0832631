/*
 * Mutable holder for one user's account and profile data. Each setter stores its argument
 * unchanged and each getter returns it, with no validation or conversion. String fields start null
 * and the three boolean flags start false until a setter runs, so a fresh object has no identity
 * and no consents.
 */
package com.selsaria.viewerplus.core.user;

/**
 * The logged-in user as the user server describes it; unset values are null.
 */
public class VPUser {

    /**
     * Kept as text even if it looks numeric; nothing here parses it.
     */
    private String mId;
    private String mUsername;
    /**
     * Stored exactly as passed; this class neither hashes nor clears it.
     */
    private String mPassword;
    private String mName;
    private String mSurname;
    /**
     * Stored and returned unchanged; nothing here creates, checks or expires it.
     */
    private String mSessionToken;
    private String mGender;
    private String mEmail;
    private String mPhone;
    /**
     * Free text; no date format is enforced or parsed here.
     */
    private String mBirthdate;
    private String mCountry;
    private String mCity;
    private String mProvince;
    private String mAddress;
    private String mZip;
    /**
     * Unlike the String fields, these flags have no unset state: false means both "not given" and
     * "not yet loaded".
     */
    private boolean mHasAcceptedPrivacy;
    private boolean mHasAcceptedThirdPartyPrivacy;
    /**
     * Read through getUnlockAllIssues; nothing here derives it from the other fields.
     */
    private boolean mUnlockAllIssues;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        // Accepts null, which returns the field to unset.
        mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSurname() {
        return mSurname;
    }

    public void setSurname(String surname) {
        mSurname = surname;
    }

    public String getSessionToken() {
        return mSessionToken;
    }

    public void setSessionToken(String sessionToken) {
        mSessionToken = sessionToken;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getBirthdate() {
        return mBirthdate;
    }

    public void setBirthdate(String birthdate) {
        mBirthdate = birthdate;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String zip) {
        mZip = zip;
    }

    public boolean hasAcceptedPrivacy() {
        return mHasAcceptedPrivacy;
    }

    public void setHasAcceptedPrivacy(boolean value) {
        mHasAcceptedPrivacy = value;
    }

    public boolean hasAcceptedThirdPartyPrivacy() {
        return mHasAcceptedThirdPartyPrivacy;
    }

    public void setHasAcceptedThirdPartyPrivacy(boolean value) {
        mHasAcceptedThirdPartyPrivacy = value;
    }

    /**
     * True when the user may read every issue without a per-issue authorization.
     */
    public boolean getUnlockAllIssues() {
        return mUnlockAllIssues;
    }

    public void setUnlockAllIssues(boolean unlockAllIssues) {
        mUnlockAllIssues = unlockAllIssues;
    }
}
