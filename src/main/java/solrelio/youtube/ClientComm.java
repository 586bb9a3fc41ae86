/*
 * Keeps a set of video ids in one UserRecord under a fixed store and key, creating the record on
 * first use. Each id is written as both the entry name and its data; listing returns the record's
 * entry names. Every method except dump is synchronized on the class, so the steps of reading or
 * creating the record and then changing it run one at a time.
 */
package solrelio.youtube;

import sagex.api.UserRecordAPI;

/*
 * Queue of video Ids shared between server and client, kept in a SageTV UserRecord.
 */
public class ClientComm {

	// UserRecord store name and key.
	final static String store = "solrelio.youtube";
	final static String key = "ClientComm";

	/**
	 * Gets the record or creates it, and returns null only if creation fails. Callers treat that
	 * null as failure.
	 */
	private static synchronized Object getUserRecord(String store_p, String key_p){

		Object userRecord = UserRecordAPI.GetUserRecord(store_p, key_p);

		if(userRecord == null){
			// Create it.
			userRecord = UserRecordAPI.AddUserRecord(store_p, key_p);

			if(userRecord == null){
				Log.getInstance().write(75, "ClientComm: Failed to create UserRecord.");
			}
		}

		return userRecord;
	}

	static synchronized boolean deleteAll() {

		Object userRecord = getUserRecord(store, key);

		if(userRecord == null){
			return false;
		}

		// Deletes the whole record; the next call to any method recreates it empty through
		// getUserRecord.
		return UserRecordAPI.DeleteUserRecord(userRecord);
	}

	static synchronized String[] getAllVideoIds() {

		Object userRecord = getUserRecord(store, key);

		if(userRecord == null){
			return null;
		}

		return UserRecordAPI.GetUserRecordNames(userRecord);
	}

	static synchronized boolean addVideo(String id) {

		if(id == null || id.isEmpty()){
			return false;
		}

		Object userRecord = getUserRecord(store, key);

		if(userRecord == null){
			return false;
		}

		// Using the id as both name and data means adding the same id twice leaves a single entry.
		UserRecordAPI.SetUserRecordData(userRecord, id, id);
		return true;
	}

	static synchronized boolean removeVideo(String id) {

		if(id == null || id.isEmpty()){
			return false;
		}

		Object userRecord = getUserRecord(store, key);

		if(userRecord == null){
			return false;
		}

		// Clears the entry by setting its data to null; the result is true whenever the record
		// exists.
		UserRecordAPI.SetUserRecordData(userRecord, id, null);
		return true;
	}

	/**
	 * Prints to standard output rather than the Log, and reads the ids through the synchronized
	 * getAllVideoIds.
	 */
	static void dump() {

		System.out.println("ClientComm.dump: Contents of queue:");

		String[] ids = getAllVideoIds();

		if(ids == null || ids.length == 0){
			System.out.println("ClientComm.dump: Nothing in queue.");
			return;
		}

		for(String id : ids){

			System.out.println("---> " + id);
		}
	}
}
