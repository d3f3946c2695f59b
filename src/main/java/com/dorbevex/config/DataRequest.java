/*
 * Carries one data-access or data-deletion request as a Parcelable: customer id, formatted date, a
 * SHA-256 checksum and the request type. request() builds one from the current SdkSettings and
 * hands it to RequestHandler.requestGdprData. The Parcel constructor must read the four fields in
 * the order writeToParcel writes them: customer id, date, checksum, type.
 */
package com.dorbevex.config;

import android.os.Parcel;
import android.os.Parcelable;

import app.integration.util.DateFormatter;

import com.dorbevex.android.internal.service.RequestHandler;

import java.security.MessageDigest;
import java.util.Date;

public class DataRequest implements Parcelable {
    public static final Parcelable.Creator<DataRequest> CREATOR = new DataRequestCreator();
    private String customerId;
    private String date;
    private String checksum;
    private DataRequest.RequestType type;

    public DataRequest(Parcel in) {
        this.customerId = in.readString();
        this.date = in.readString();
        this.checksum = in.readString();
        // The type travels as its enum name. Any name other than ACCESS_DATA is read back as
        // DELETE_DATA.
        this.type = in.readString().equals(DataRequest.RequestType.ACCESS_DATA.toString()) ? DataRequest.RequestType.ACCESS_DATA : DataRequest.RequestType.DELETE_DATA;
    }

    private DataRequest(DataRequest.RequestType type) {
        // Needs SdkSettings to be initialised, since both the customer id and the device id come
        // from its preferences.
        this.customerId = SdkSettings.getCustomerId();
        this.date = DateFormatter.format(new Date());
        // The hashed text is device id, customer id and date joined by colons. With device id d,
        // no stored customer id and date t, the input is "d::t".
        this.checksum = sha256(SdkSettings.getDeviceId() + ':' + (this.customerId == null?"":this.customerId) + ':' + this.date);
        this.type = type;
    }

    public DataRequest(String customerId, String date, String checksum, DataRequest.RequestType type) {
        this.customerId = customerId;
        this.date = date;
        this.checksum = checksum;
        this.type = type;
    }

    /**
     * Each digest byte is masked with 255 so negative bytes become 0 to 255; -1 gives "ff", and 10
     * gives "a", which is padded to "0a". A 32-byte digest therefore yields 64 lowercase hex
     * characters. Digest or encoding errors are rethrown unchecked.
     */
    private static String sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for(int i = 0; i < hash.length; ++i) {
                String hex = Integer.toHexString(255 & hash[i]);
                if(hex.length() == 1) {
                    hexString.append('0');
                }

                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stamps the request with the current time and ids at the moment of the call.
     */
    public static void request(DataRequest.RequestType type, RequestHandler requestHandler) {
        DataRequest request = new DataRequest(type);
        requestHandler.requestGdprData(request);
    }

    public String getDate() {
        return this.date;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public DataRequest.RequestType getType() {
        return this.type;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.customerId);
        dest.writeString(this.date);
        dest.writeString(this.checksum);
        dest.writeString(this.type.toString());
    }

    public static enum RequestType {
        ACCESS_DATA,
        DELETE_DATA;

        private RequestType() {
        }
    }
}
