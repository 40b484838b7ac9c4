package com.welnetia.member.sdk.manager.membership;

import com.welnetia.member.sdk.dao.entity.Membership;
import com.welnetia.member.sdk.dao.entity.MembershipManagement;
import com.welnetia.member.sdk.manager.ErrorCallback;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The main class to access the membership functionality. It provides member
 * registration, savings recording, and searching capability.
 */
public interface MemberApi {

	/**
	 * It is used to represent the membership in the external form(XML or JSON).
	 */
	public interface Key {
		/** External form's key names. */
		public static final String MEMBERS = "members";
		/**
		 * These are the literal key strings in imported or exported data. Changing one breaks
		 * compatibility with existing files.
		 */
		public static final String MEMBER_ID = "Member ID";
		public static final String SALUTATION = "Salutation";
		public static final String FULL_NAME = "Full Name";
		public static final String LAST_NAME = "Last Name";
		public static final String FIRST_NAME = "First Name";
		public static final String EMAIL_ADDRESS = "Email Address";
		public static final String PHONE = "Phone";
	}

	/**
	 * It represents a membership's status (used by external form).
	 */
	public interface Status {
		/** Status keys */
		public static final String ADDED = "added";
		/**
		 * Status values are compared as strings in the external form, and they are case-sensitive.
		 */
		public static final String UPDATED = "updated";
		public static final String DELETED = "deleted";
	}

	/**
	 * Gets the information of {@link Membership} by a QR code or an RF code.
	 *
	 * @param value A value of QR code or an RF code
	 * @return Returns Membership instance
	 */
	public Membership getMembership(String value);

	/** Gets the information of {@link Membership} by id
	 * @param id Membership id
	 * @return Returns Membership instance
	 */
	public Membership getMembershipById(String id);

	/**
	 * Gets the information of {@link MembershipManagement} by a QR or RF code
	 * that is scanned previously
	 * 
	 * @param qrOrRFCode A value of QR code or an RF code
	 * @return Returns {@link MembershipManagement} instance
	 */
	public MembershipManagement getMembershipManagement(String qrOrRFCode);

	/**
	 * Finds {@link MembershipManagement} by its member id
	 * 
	 * @param memberId Member id
	 * @return Returns {@link MembershipManagement} instance
	 */
	public MembershipManagement getMembershipManagementByMemberId(String memberId);

	/**
	 * Finds a list of {@link MembershipManagement} by its member id
	 * 
	 * @param memberId Member id
	 * @return Returns a list of {@link MembershipManagement} instance
	 */
	public List<MembershipManagement> getMembershipsManagementByMemberId(String memberId);

	/**
	 * Saves the {@link MembershipManagement} instance into database.
	 * 
	 * @param mm A {@link MembershipManagement} instance
	 * @param callback Callback function when it is saved.
	 */
	public void save(MembershipManagement mm, SaveManagementCallback callback);

	/**
	 * Inserts an {@link MembershipManagement} into database.
	 * 
	 * @param mm A {@link MembershipManagement} instance
	 * @return Returns the inserted {@link MembershipManagement}'s row id (in
	 *         Sqlite)
	 */
	public long insert(MembershipManagement mm);

	/**
	 * Inserts a Membership into database.
	 * 
	 * @param m A {@link Membership} instance
	 * @return Returns the inserted {@link Membership}'s row id (in Sqlite)
	 */
	public long insert(Membership m);

	/**
	 * Returns all the data which is not seen at only (DeviceId, AccessListId)
	 * region but all the regions.
	 * 
	 * @return List of data which is not sent to the synker region yet.
	 */
	public List<MembershipManagement> getSyncData();

	/**
	 * Queries all members of the database.
	 * 
	 * @param callback Callback function when it is finished
	 */
	public void searchAll(SearchCallback callback);

	/**
	 * Queries the body of the database by the keyword.
	 * 
	 * @param keyword Keyword to search
	 * @param callback Callback function when it is finished
	 */
	public void search(String keyword, SearchCallback callback);

	/**
	 * Queries the body of the database by the keyword.
	 * 
	 * @param keyword Keyword to search
	 * @param callback Callback function when it is finished
	 */
	public void search(String keyword, SearchManagementCallback callback);

	/**
	 * Queries the membership database for the given keyword.
	 * 
	 * @param keyword The keyword to search, like '*ash*'
	 * @param callback Callback function when it is finished
	 */
	public void searchContains(String keyword, SearchManagementCallback callback);

	/**
	 * Searches the equal keyword.
	 * 
	 * @param keyword A keyword to query
	 * @param callback Callback function when it is finished
	 */
	public void searchEqual(String keyword, SearchManagementCallback callback);

	/**
	 * Searches the body of the database when field-value pairs are defined.
	 * 
	 * @param map A hashmap of field and value pairs
	 * @return Returns a list of {@link MembershipManagement} instances
	 */
	public List<MembershipManagement> searchContainsOr(Map<String, String> map);

	/**
	 * Searches the body of the database when field-value pairs
	 * @param map A hashmap of field and value pairs
	 * @param callback Callback function when it is finished
	 */
	public void searchContainsOr(Map<String, String> map, SearchManagementCallback callback);

	/**
	 * Searches the body of the database for values equal to the field-value
	 * pairs.
	 * 
	 * @param map A hashmap of field and value pairs
	 * @param callback Callback function when it is finished
	 */
	public void searchEqualOr(Map<String, String> map, SearchManagementCallback callback);

	/**
	 * Searches the body of the database by the keyword and it guarantees that
	 * data is not marked as deleted.
	 * 
	 * @param keyword Keyword to search
	 * @param callback Callback function when it is finished
	 */
	public void searchExcludeDeleted(String keyword, SearchManagementCallback callback);

	/**
	 * Searches the body of the database by containing keyword and it guarantees
	 * that data is not marked as deleted.
	 * 
	 * @param keyword Keyword to search
	 * @param callback Callback function when it is finished
	 */
	public void searchContainsExcludeDeleted(String keyword, SearchManagementCallback callback);

	/**
	 * Searches the body of the database with the offset and limit.
	 * 
	 * @param offset The offset to search
	 * @param limit The limit to search
	 * @param callback Callback function when it is finished
	 */
	public void searchLimit(int offset, int limit, SearchCallback callback);

	/**
	 * Searches the body of the database with the offset and limit.
	 * 
	 * @param offset The offset to search
	 * @param limit The limit to search
	 * @param keyword Keyword to search
	 * @param callback Callback function when it is finished
	 */
	public void searchLimit(int offset, int limit, String keyword, SearchManagementCallback callback);

	/**
	 * Checks if the member is deleted from the database or not.
	 * 
	 * @param memberId A member id to search
	 * @return Returns if the member is deleted or not.
	 */
	public boolean isMemberDeleted(String memberId);

	/**
	 * Deletes the {@link MembershipManagement} instance by its member id.
	 * 
	 * @param memberId Deletes a {@link MembershipManagement} that has
	 *            this member's id inside.
	 * @param callback Callback function when it is finished
	 */
	public void deleteByMemberId(String memberId, DeleteCallback callback);

	/**
	 * Registers customer to the membership management system.
	 *
	 * @param member Membership information to register
	 * @param callback Callback function when it is finished
	 */
	public void register(Membership member, RegisterCallback callback);

	/**
	 * Registers a member with the username and pin of the device.
	 *
	 * @param member Membership information to register
	 * @param username Username of the device
	 * @param pin Pin of the device
	 * @param callback Callback function when it is finished
	 */
	public void register(Membership member, String username, String pin, RegisterCallback callback);

	/**
	 * Reads JSON file located in the device and import membership data into the
	 * database. This method does not delete the existing data. It includes a
	 * checking routine if the data should be saved as the new membership or the
	 * old membership updated to the DB. If the member id is same, it is updated
	 * with new information imported.
	 * 
	 * @param json The JSON file
	 * @param callback Callback function when it is finished
	 */
	public void importMembersFromJSON(File json, ImportCallback callback);

	/**
	 * Callbacks extend ErrorCallback, so each must also handle the failure path declared there.
	 */
	public interface SaveManagementCallback extends ErrorCallback {
		public void onSuccess(MembershipManagement mm);
	}

	public interface SearchCallback extends ErrorCallback {
		/**
		 * Search succeeded
		 *
		 * @param found Returns the memberships found.
		 */
		void onSuccess(List<Membership> found);
	}

	public interface SearchManagementCallback extends ErrorCallback {
		/**
		 * Search succeeded
		 *
		 * @param found Returns the management data found.
		 */
		void onSuccess(List<MembershipManagement> found);
	}

	public interface DeleteCallback extends ErrorCallback {
		/**
		 * Delete succeed
		 *
		 * @param success Returns the membership data that has deleted member.
		 */
		void onDeleteSuccess(Membership success);
	}

	/**
	 * doingImport may fire many times before the single onSuccess, so it should stay light.
	 */
	public interface ImportCallback extends ErrorCallback {
		/** During import process, it calls iteratively. */
		public void doingImport(String progress);

		/** It calls when import has finished. */
		public void onSuccess();
	}

	public interface RegisterCallback extends ErrorCallback {
		void onSuccess(Membership member);
	}

	/**
	 * Gets the membership by order number and purchased date.
	 * 
	 * @param orderNo Order no to search
	 * @param purchasedDate Purchased date
	 * @return Returns the membership
	 */
	public Membership getMembership(Long orderNo, Date purchasedDate);
}
