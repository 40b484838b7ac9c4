/*
 * Wraps a _User record as a typed member profile. Each getter reads its value from the superclass
 * store under a name from Key, copies it into a matching private field and returns it. Each setter
 * writes the field and stores the value under the same key. The stored value, not the private
 * field, is what every getter returns. Username and email are read and written through the
 * superclass user accessors, and the password is written through one. The avatar is held three
 * ways: a cached Bitmap, a file stored under Key.Avatar, and that same file kept in avatarFile so
 * that saveAvatar can upload it.
 */
package com.welnetia.member.sdk.model.membership;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welnetia.member.sdk.parse.ParseClassName;
import com.welnetia.member.sdk.parse.ParseException;
import com.welnetia.member.sdk.parse.ParseFile;
import com.welnetia.member.sdk.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Date;

@ParseClassName("_User")
public class MembershipModel extends ParseUser implements Serializable {
    /**
     * Log tag for the ParseException messages that the avatar methods write.
     */
    private static final String TAG = "Membership";

    /**
     * String forms of membership types. setType takes a plain String, so nothing in this class
     * ties the stored type to these constants.
     */
    public enum Type {
        FACEBOOK("facebook"),
        GOOGLE("google+"),
        MEMBERSHIP_MANAGER("membership_manager"),
        MEMBERSHIP_USER("membership_user");

        private String type;
        Type(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Private mirrors of the stored values; the accessors refresh them on every call. Apart from
     * avatar and avatarFile, no other code in the class reads them.
     */
    private String memberId;
    private String name;
    private String username;
    private String password;
    private Date birthDay;
    private String email;
    private String phone;
    private String address;
    private String city;
    private String state;
    private String zipCode;
    private String country;
    private Date joinDate;
    private Date expireDate;
    private String type;
    private String note;
    /**
     * Last decoded or assigned avatar image. setAvatar compares each new image against it to
     * decide whether to stage a new file.
     */
    private Bitmap avatar;
    /**
     * The file that saveAvatar uploads. It is replaced by setAvatar when the image changes, and
     * also by every getAvatar or getAvatarBitmap read.
     */
    private ParseFile avatarFile;
    private String extras;
    private Date createdDate;
    private Date updatedDate;
    private Date synchronizedDate;
    private String title;

    public String getTitle() {
        // Like every plain getter here, this reads the stored value first and only then updates
        // the mirror field, so the result never comes from a stale field.
        title = getString(Key.Title);
         return title;
     }

    public void setTitle(String title) {
         this.title = title;
         put(Key.Title, title);
     }

    public String getMemberId() {
        memberId = getString(Key.MemberId);
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
        put(Key.MemberId, memberId);
    }

    public String getName() {
        name = getString(Key.Name);
        return name;
    }

    public void setName(String name) {
        this.name = name;
        put(Key.Name, name);
    }

    public String getUsername() {
        // Comes from the superclass accessor rather than getString under Key.Username.
        username = super.getUsername();
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        super.setUsername(username);
    }

    public String getPassword() {
        // Read back with getString under Key.Password, while setPassword writes through the
        // superclass setter.
        password = getString(Key.Password);
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        super.setPassword(password);
    }

    public Date getBirthDay() {
        birthDay = getDate(Key.BirthDay);
        return birthDay;
    }

    public void setBirthDay(Date birthDay) {
        this.birthDay = birthDay;
        put(Key.BirthDay, birthDay);
    }

    public String getEmail() {
        email = super.getEmail();
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        super.setEmail(email);
    }

    public String getPhone() {
        phone = getString(Key.Phone);
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        put(Key.Phone, phone);
    }

    public String getAddress() {
        address = getString(Key.Address);
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        put(Key.Address, address);
    }

    public String getCity() {
        city = getString(Key.City);
        return city;
    }

    public void setCity(String city) {
        this.city = city;
        put(Key.City, city);
    }

    public String getState() {
        state = getString(Key.State);
        return state;
    }

    public void setState(String state) {
        this.state = state;
        put(Key.State, state);
    }

    public String getZipCode() {
        zipCode = getString(Key.ZipCode);
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
        put(Key.ZipCode, zipCode);
    }

    public String getCountry() {
        country = getString(Key.Country);
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
        put(Key.Country, country);
    }

    public Date getJoinDate() {
        joinDate = getDate(Key.JoinDate);
        return joinDate;
    }

    public void setJoinDate(Date joinDate) {
        this.joinDate = joinDate;
        put(Key.JoinDate, joinDate);
    }

    public Date getExpireDate() {
        expireDate = getDate(Key.ExpireDate);
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
        put(Key.ExpireDate, expireDate);
    }

    public String getType() {
        type = getString(Key.Type);
        return type;
    }

    public void setType(String type) {
        this.type = type;
        put(Key.Type, type);
    }

    public String getNote() {
        note = getString(Key.Note);
        return note;
    }

    public void setNote(String note) {
        this.note = note;
        put(Key.Note, note);
    }

    /**
     * Returns the raw bytes of the stored avatar file. It returns null when no file is stored, or
     * when fetching throws ParseException, which is only logged. The fetched file also replaces
     * avatarFile, so a later saveAvatar targets it.
     */
    public byte[] getAvatar() {
        byte[] data = null;
        try {
            avatarFile = getParseFile(Key.Avatar);
            if (avatarFile != null)
                data = avatarFile.getData();
        } catch (ParseException e) {
            Log.e(TAG, "getAvatar: got ParseException", e);
        }
        return data;
    }

    /**
     * Decodes the stored avatar file and caches the image in avatar. When no file is stored or the
     * fetch throws, avatar is left as it was and returned, so the result can be an image set
     * earlier through setAvatar rather than null.
     */
    public Bitmap getAvatarBitmap() {
        byte[] data = null;
        try {
            avatarFile = getParseFile(Key.Avatar);
            if (avatarFile != null) {
                data = avatarFile.getData();
                // If the bytes do not decode, BitmapFactory gives null, and that null replaces the
                // cached image.
                avatar = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (ParseException e) {
            Log.e(TAG, "getAvatar: got ParseException", e);
        }
        return avatar;
    }

    /**
     * Stages new bytes only when they decode to an image that differs from the cached one.
     * Example: the first call on a fresh object compares against a null cache, and sameAs(null) is
     * false, so the file is staged. A second call with the same bytes decodes to an equal bitmap
     * and stages nothing. Bytes that fail to decode change nothing.
     */
    public void setAvatar(byte[] data) {
        if (data != null) {
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (b != null && !b.sameAs(avatar)) {
                avatar = b;
                // The file is named from the current time in milliseconds plus .jpg and holds the
                // bytes exactly as given, with no re-encoding, under the image/jpeg type.
                avatarFile = new ParseFile(System.currentTimeMillis()+".jpg", data, "image/jpeg");
                put(Key.Avatar, avatarFile);
            }
        }
        else if (data == null) {
            // A null array clears the cached image and removes the stored key; avatarFile keeps
            // its previous reference.
            avatar = null;
            remove(Key.Avatar);
        }
    }

    /**
     * Unlike the byte overload, this one always replaces the cached image, even when the new one
     * is equal or null.
     */
    public void setAvatar(Bitmap avatar) {
        // compare against the previous bitmap before replacing it
        boolean changed = avatar != null && !avatar.sameAs(this.avatar);
        this.avatar = avatar;
        if (changed) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // A changed image is re-encoded as JPEG at quality 100 before staging, so the stored
            // bytes need not match any bytes the bitmap came from.
            avatar.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            if (byteArray != null) {
                avatarFile = new ParseFile(System.currentTimeMillis()+".jpg", byteArray, "image/jpeg");
                put(Key.Avatar, avatarFile);
            }
        }
        else if (avatar == null) {
            // Reached for a null image or one equal to the previous cache; only null removes the
            // stored key.
            remove(Key.Avatar);
        }
    }

    /**
     * Uploads avatarFile if one is held, logging and swallowing any ParseException. It saves only
     * the file; the user record's own changes, including the Key.Avatar reference staged by
     * setAvatar, are not saved here.
     */
    public void saveAvatar() {
        if (avatarFile != null) {
            try {
                avatarFile.save();
            } catch (ParseException e) {
                Log.e(TAG, "saveAvatar: got ParseException", e);
            }
        }
    }

    public String getExtras() {
        extras = getString(Key.Extras);
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
        put(Key.Extras, extras);
    }

    public Date getCreatedDate() {
        createdDate = getDate(Key.CreatedDate);
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
        put(Key.CreatedDate, createdDate);
    }

    public Date getUpdatedDate() {
        updatedDate = getDate(Key.UpdatedDate);
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
        put(Key.UpdatedDate, updatedDate);
    }

    public Date getSynchronizedDate() {
        synchronizedDate = getDate(Key.SynchronizedDate);
        return synchronizedDate;
    }

    public void setSynchronizedDate(Date synchronizedDate) {
        this.synchronizedDate = synchronizedDate;
        put(Key.SynchronizedDate, synchronizedDate);
    }

    /**
     * Names of the stored fields read and written by the accessors. Changing a value here changes
     * which stored field is used, so records saved under the old name would no longer be found.
     */
    public static class Key {
        public static final String LocalId = "localId";
        public static final String ObjectId = "objectId";
        public static final String Title = "title";
        public static final String MemberId = "memberId";
        public static final String Name = "name";
        public static final String Username = "username";
        public static final String Password = "password";
        public static final String BirthDay = "birthDay";
        public static final String Email = "email";
        public static final String Phone = "phone";
        public static final String Address = "address";
        public static final String City = "city";
        public static final String State = "state";
        public static final String ZipCode = "zipCode";
        public static final String Country = "country";
        public static final String JoinDate = "joinDate";
        public static final String ExpireDate = "expireDate";
        public static final String Type = "type";
        public static final String Note = "note";
        public static final String Avatar = "avatar";
        public static final String Extras = "extras";
        public static final String CreatedDate = "createdDate";
        public static final String UpdatedDate = "updatedDate";
        public static final String SynchronizedDate = "synchronizedDate";
    }
}
