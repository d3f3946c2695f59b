/*
 * Checks user attributes and records them for the current identity, saving each accepted change to
 * a DataStore as an AttributeValue tagged with an action. The public setters for numbers,
 * booleans, dates, strings and sets check their input and then pass it to setAttributeWithAction.
 * That method refuses reserved or over-long keys, discards everything when OptOutPreferences
 * disallows collection, and otherwise saves the record. The identity (userId plus identifierKey)
 * starts as the stored customer id or falls back to the device id. setUserId and clearUserId
 * switch it and keep SdkSettings and the SessionManager in step. The remove, unset and set methods
 * delete matching stored rows before saving their own record.
 */
package com.dorbevex.attribute;

import android.content.Context;

import sdk.SdkInfo;
import norlenor.config.OptOutPreferences;
import com.dorbevex.config.SdkSettings;
import app.integration.util.DateFormatter;
import app.integration.util.Logger;
import app.integration.util.ValueConverter;
import app.session.SessionManager;
import app.storage.db.DataStore;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public final class AttributeManager {
    private static final Logger logger = new Logger(AttributeManager.class);
    private final DataStore attributeStore;
    private final OptOutPreferences consentChecker;
    /**
     * Says which kind of id userId holds, "user_id" or "device_id", and is copied into every saved
     * record.
     */
    private String identifierKey = "user_id";
    private String instanceId;
    private final SessionManager identityStore;
    /**
     * The owner id written into every record: the customer id, or the device id when there is
     * none.
     */
    private String userId;

    public AttributeManager(Context context, DataStore attributeStore, SessionManager identityStore, OptOutPreferences consentChecker) {
        this.attributeStore = attributeStore;
        this.identityStore = identityStore;
        // md5 is deterministic, so the same app identifier and package name always give the same
        // instance id.
        this.instanceId = "SOR-SDK_" + md5(SdkInfo.getAppIdentifier() + context.getPackageName());
        this.userId = SdkSettings.getCustomerId();
        // A customer id equal to the device id is treated like a missing one, so records are
        // tagged "device_id".
        if (this.userId == null || this.userId.equalsIgnoreCase(SdkSettings.getDeviceId())) {
            this.identifierKey = "device_id";
            this.userId = SdkSettings.getDeviceId();
        }
        this.consentChecker = consentChecker;
    }

    /**
     * Plain value setters always send NONE as the action.
     */
    private boolean setAttributeValue(String key, Object value, AttributeType type) {
        return setAttributeWithAction(key, value, AttributeAction.NONE, type);
    }

    /**
     * Produces lowercase hex, two characters per digest byte. Each byte is masked with 255 so
     * negative bytes map into 0..255, and a single digit is left-padded, so byte 0x0a gives "0a"
     * and not "a". If MD5 is unavailable, the input with its dots removed is returned instead.
     */
    private static String md5(String text) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(text.getBytes());
            byte[] digest = instance.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                StringBuilder hexInt = new StringBuilder(Integer.toHexString(b & 255));
                while (hexInt.length() < 2) {
                    hexInt.insert(0, "0");
                }
                builder.append(hexInt);
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return text.replace(".", "");
        }
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public boolean setGender(SdkInfo.Gender gender) {
        // A null Gender passes null through, which saves a NONE record with a null value.
        return setIntegerAttribute("gender", gender != null ? Integer.valueOf(gender.getValue()) : null);
    }

    public boolean setGender(Integer gender) {
        // Only 1, 2, 3 or null reach the store. For example, 4 is logged and returns false without
        // saving anything.
        if (gender == null || gender.intValue() == 1 || gender.intValue() == 2 || gender.intValue() == 3) {
            return setIntegerAttribute("gender", gender);
        }
        logger.debug("Gender value must be 1, 2, or 3");
        return false;
    }

    /**
     * Null passes and NaN or an infinity fails; otherwise the value must not exceed
     * Long.MAX_VALUE, so a Double of 1e19 is rejected while any Integer or Long passes.
     */
    boolean isValidNumber(Number number) {
        // NaN and infinities are filtered before the BigDecimal step because their toString text
        // cannot be parsed as a BigDecimal. Using toString keeps a Double such as 1.5 exact in the
        // comparison.
        return number == null || !Double.isNaN(number.doubleValue()) && !Double.isInfinite(number.doubleValue())
                && new BigDecimal(number.toString()).compareTo(new BigDecimal(Long.MAX_VALUE)) <= 0;
    }

    /**
     * Deletes this user's stored NONE rows for the key, then saves a NONE record with a null value
     * and null type, which getType reports as STRING.
     */
    public boolean removeAttribute(String key) {
        this.attributeStore.deleteUserAttributesByAction(key, this.userId, AttributeAction.NONE);
        return setAttributeWithAction(key, null, AttributeAction.NONE, null);
    }

    public boolean setBooleanAttribute(String key, Boolean value) {
        return setAttributeValue(key, value, AttributeType.BOOLEAN);
    }

    public boolean setDoubleAttribute(String key, Double value) {
        // && short-circuits, so a rejected number never reaches the store and the call returns
        // false.
        return isValidNumber(value) && setAttributeValue(key, value, AttributeType.DOUBLE);
    }

    public boolean setIntegerAttribute(String key, Integer value) {
        return isValidNumber(value) && setAttributeValue(key, value, AttributeType.INTEGER);
    }

    public boolean setLongAttribute(String key, Long value) {
        return isValidNumber(value) && setAttributeValue(key, value, AttributeType.LONG);
    }

    /**
     * Returns true only when a record was saved. A null or reserved key returns false. The trimmed
     * key must be 1 to 256 characters long, and consent is checked before any record is built.
     */
    boolean setAttributeWithAction(String name, Object value, AttributeAction action, AttributeType type) {
        if (name != null && isAllowedKey(name)) {
            // Only the length check uses the trimmed key; the saved key keeps any surrounding
            // spaces.
            int trimmedKeyLength = name.trim().length();
            if (trimmedKeyLength == 0 || trimmedKeyLength > 256) {
                logger.debug("Attribute key " + name + " cannot be empty or null.");
                return false;
            } else if (this.consentChecker.isCollectionAllowed()) {
                AttributeValue attribute = new AttributeValue(this.userId, this.identifierKey);
                attribute.setKey(name);
                // A null value turns SET_ADD or SET_REMOVE into NONE. Only SET_EMPTY keeps its
                // action alongside a null value, and unsetAttribute depends on that.
                if (value == null && action != AttributeAction.SET_EMPTY) {
                    action = AttributeAction.NONE;
                }
                // Covers a null action passed together with a non-null value.
                if (action == null) {
                    action = AttributeAction.NONE;
                }
                attribute.setAction(action);
                attribute.setType(type);
                attribute.setValue(value);
                this.attributeStore.saveAttribute(attribute);
                return true;
            } else {
                logger.debug("Attribute: " + name + " ,Type: " + String.valueOf(type) + " ,Value: " + ValueConverter.toText(value) + " discarded.");
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes stored SET_REMOVE rows matching this key, user and value, then saves the SET_ADD.
     * The delete runs before any validation, so it still happens when addToSetValue returns false.
     */
    public boolean addToSet(String key, String value) {
        this.attributeStore.deleteUserAttributeWithValue(key, this.userId, AttributeAction.SET_REMOVE, value);
        return addToSetValue(key, value);
    }

    public boolean setDateAttribute(String key, Date value) {
        return setAttributeValue(key, DateFormatter.formatDate(value), AttributeType.STRING);
    }

    public boolean setDateOfBirth(Date birthDate) {
        return setDateAttribute("date_of_birth", birthDate);
    }

    /**
     * Reads SdkSettings' customer id rather than the userId field, which may hold the device id
     * instead.
     */
    public String getUserId() {
        return SdkSettings.getCustomerId();
    }

    /**
     * Deletes every stored row for the key and this user, whatever its action, then saves a
     * SET_EMPTY record with a null value.
     */
    public boolean unsetAttribute(String key) {
        this.attributeStore.deleteUserAttributesByKey(key, this.userId);
        return setAttributeWithAction(key, null, AttributeAction.SET_EMPTY, null);
    }

    /**
     * Null is refused here, unlike setStringAttribute. Length is measured after trimming, so 256
     * characters plus trailing spaces pass, while 257 non-space characters fail.
     */
    boolean addToSetValue(String key, String value) {
        if (value == null) {
            logger.debug("Cannot add value null to set: " + key);
            return false;
        } else if (isValidLength(value)) {
            return setAttributeWithAction(key, value, AttributeAction.SET_ADD, AttributeType.STRING);
        } else {
            logger.debug("Cannot add value : " + value + " from this set : " + key + ". Due to limitation in length restrictions : 256.");
            return false;
        }
    }

    public boolean setDateTimeAttribute(String key, Date value) {
        return setAttributeValue(key, DateFormatter.formatDateTime(value), AttributeType.STRING);
    }

    /**
     * Does nothing unless a non-blank customer id is stored. Otherwise it switches the fields to
     * the device id, clears the stored customer id and restarts the session; the log line then
     * shows the device id.
     */
    public void clearUserId() {
        if (!(SdkSettings.getCustomerId() == null || SdkSettings.getCustomerId().trim().length() == 0)) {
            this.userId = SdkSettings.getDeviceId();
            this.identifierKey = "device_id";
            SdkSettings.setCustomerId(null);
            this.identityStore.restartSession();
            logger.debug(" Remove userId  " + this.userId);
        }
    }

    /**
     * The match is exact and case-sensitive: "current_device" and "current_user" are refused,
     * while "Current_User" or " current_user" pass.
     */
    boolean isAllowedKey(String key) {
        if (key.compareTo("current_device") == 0) {
            logger.debug("Cannot add key " + key + ". Keyword reserved in Acme Tracking SDK");
            return false;
        } else if (key.compareTo("current_user") != 0) {
            return true;
        } else {
            logger.debug("Cannot add key " + key + ". Keyword reserved in Acme Tracking SDK");
            return false;
        }
    }

    /**
     * Mirrors addToSet: stored SET_ADD rows for this value are deleted before the SET_REMOVE is
     * checked and saved.
     */
    public boolean removeFromSet(String key, String value) {
        this.attributeStore.deleteUserAttributeWithValue(key, this.userId, AttributeAction.SET_ADD, value);
        return removeFromSetValue(key, value);
    }

    /**
     * Surrounding whitespace is not counted. A null value would throw, so callers check for null
     * first.
     */
    boolean isValidLength(String value) {
        return value.trim().length() <= 256;
    }

    boolean removeFromSetValue(String key, String value) {
        if (value == null) {
            logger.debug("Cannot remove value null from set: " + key);
            return false;
        } else if (isValidLength(value)) {
            return setAttributeWithAction(key, value, AttributeAction.SET_REMOVE, AttributeType.STRING);
        } else {
            logger.debug("Cannot remove value : " + value + " from this set : " + key + ". Due to limit length restrictions : 256.");
            return false;
        }
    }

    public boolean setCity(String value) {
        return setStringAttribute("city", value);
    }

    public boolean setStringAttribute(String key, String value) {
        // Null is accepted and saved as a NONE record with a null value.
        if (value == null || isValidLength(value)) {
            return setAttributeValue(key, value, AttributeType.STRING);
        }
        logger.debug("Cannot add value : " + value + " from this key : " + key + ". Due to limitation in length restrictions : 256.");
        return false;
    }

    public boolean setCountry(String value) {
        return setStringAttribute("country", value);
    }

    public boolean setEmail(String value) {
        return setStringAttribute("email", value);
    }

    public boolean setFirstName(String value) {
        return setStringAttribute("first_name", value);
    }

    public boolean setLastName(String value) {
        return setStringAttribute("last_name", value);
    }

    public boolean setProfilePictureUrl(String value) {
        return setStringAttribute("profile_picture_url", value);
    }

    public boolean setRegion(String value) {
        return setStringAttribute("region", value);
    }

    /**
     * With collection disallowed, nothing changes. A null or blank id is ignored but still logged.
     * Otherwise the field, the key, SdkSettings and the SessionManager all take the new id.
     */
    public void setUserId(String customerId) {
        if (!this.consentChecker.isCollectionAllowed()) {
            logger.debug(" Set userId  " + this.userId + " discarded.");
            return;
        }
        if (!(customerId == null || customerId.trim().length() <= 0)) {
            this.userId = customerId;
            this.identifierKey = "user_id";
            SdkSettings.setCustomerId(this.userId);
            this.identityStore.setUserId(customerId);
        }
        logger.debug(" Set userId  " + this.userId);
    }
}
