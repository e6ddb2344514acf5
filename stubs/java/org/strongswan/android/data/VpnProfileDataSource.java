// Stand-in for strongSwan for Android's VpnProfileDataSource (not served by any registry): only the members this project calls.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VpnProfileDataSource {
    private static final String DATABASE_NAME = "strongswan.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "vpnprofile";
    private static final String[] COLUMNS = {
        "_id", "_uuid", "name", "gateway", "username", "password", "dns_servers", "flags", "vpn_type"
    };

    private final DatabaseHelper helper;
    private SQLiteDatabase database;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table has only these columns; strongSwan's table also stores certificates,
            // ports, MTU and other per-profile settings.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_uuid TEXT UNIQUE, name TEXT, gateway TEXT, username TEXT, password TEXT, "
                    + "dns_servers TEXT, flags INTEGER, vpn_type TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops every stored profile, where strongSwan's helper migrates the
            // table step by step and keeps the rows.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    public VpnProfileDataSource(Context context) {
        helper = new DatabaseHelper(context);
    }

    public VpnProfileDataSource open() {
        if (database == null) {
            database = helper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        helper.close();
        database = null;
    }

    public VpnProfile insertProfile(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put("_uuid", profile.getUUID().toString());
        values.put("name", profile.getName());
        values.put("gateway", profile.getGateway());
        values.put("username", profile.getUsername());
        values.put("password", profile.getPassword());
        values.put("dns_servers", profile.getDnsServers());
        values.put("flags", profile.getFlags());
        // Stores the enum constant name, such as IKEV2_EAP, where strongSwan stores each type's
        // identifier string, so rows written by one are not read back by the other.
        values.put("vpn_type", profile.getVpnType() == null ? null : profile.getVpnType().name());
        long id = database.insert(TABLE, null, values);
        if (id == -1) {
            return null;
        }
        profile.setId(id);
        return profile;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        return database.delete(TABLE, "_id = ?", new String[] {String.valueOf(profile.getId())}) > 0;
    }

    public VpnProfile getVpnProfile(UUID uuid) {
        List<VpnProfile> found = query("_uuid = ?", new String[] {uuid.toString()});
        return found.isEmpty() ? null : found.get(0);
    }

    public List<VpnProfile> getAllVpnProfiles() {
        return query(null, null);
    }

    private List<VpnProfile> query(String selection, String[] selectionArgs) {
        List<VpnProfile> profiles = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE, COLUMNS, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                profiles.add(fromCursor(cursor));
            }
        }
        return profiles;
    }

    private static VpnProfile fromCursor(Cursor cursor) {
        VpnProfile profile = new VpnProfile();
        profile.setId(cursor.getLong(0));
        profile.setUUID(UUID.fromString(cursor.getString(1)));
        profile.setName(cursor.getString(2));
        profile.setGateway(cursor.getString(3));
        profile.setUsername(cursor.getString(4));
        profile.setPassword(cursor.getString(5));
        profile.setDnsServers(cursor.getString(6));
        profile.setFlags(cursor.isNull(7) ? null : cursor.getInt(7));
        profile.setVpnType(cursor.isNull(8) ? null : VpnType.valueOf(cursor.getString(8)));
        return profile;
    }
}
