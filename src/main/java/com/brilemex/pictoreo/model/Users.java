/*
 * Holds the signed-in user (self) in a static field persisted to a private SharedPreferences file,
 * and a lock-guarded in-memory map of other users keyed by id. setSelf or loadSelf must run before
 * get, which checks self before the map. Setting or loading self also pushes its username into the
 * health report.
 */
package com.brilemex.pictoreo.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilemex.health.Health;
import com.brilemex.pictoreo.proto.Network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class Users {
    private static final String SELF_SESSION_KEY = "self-session";
    private static final String SELF_ID = "self-id";
    private static final String SELF_USERNAME = "self-user-name";
    private static final String SELF_EMAIL_NAME = "self-email";
    private static final String SELF_PHOTO_URL = "self-photo-url";
    private static final HashMap<Integer, Network.User> sUsersById = new HashMap<>();
    private static Network.User sSelf = null;

    /**
     * When context is non-null, self must be non-null because its fields are read; with a null
     * context only the field changes and the health report is not updated.
     */
    public static void setSelf(Context context, Network.User self) {
        sSelf = self;

        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(SELF_SESSION_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(SELF_ID, sSelf.getId());
            editor.putString(SELF_USERNAME, sSelf.getUsername());
            editor.putString(SELF_EMAIL_NAME, sSelf.getEmail());
            editor.putString(SELF_PHOTO_URL, sSelf.getAvatarUrl());
            editor.commit();
            addUserInfoToHealthReport();
        }
    }

    public static Network.User getSelf() {
        return sSelf;
    }

    public static boolean isSelf(int userId) {
        return sSelf != null && userId == sSelf.getId();
    }

    public static boolean isSelf(Network.User user) {
        return isSelf(user.getId());
    }

    /**
     * Unlike setSelf, context is required here. Self is rebuilt from only four stored fields; with
     * nothing saved it gets id 0 and empty strings, so isSelf(0) then returns true.
     */
    public static void loadSelf(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SELF_SESSION_KEY, Context.MODE_PRIVATE);
        sSelf = Network.User.newBuilder()
                .setId(preferences.getInt(SELF_ID, 0))
                .setUsername(preferences.getString(SELF_USERNAME, ""))
                .setEmail(preferences.getString(SELF_EMAIL_NAME, ""))
                .setAvatarUrl(preferences.getString(SELF_PHOTO_URL, ""))
                .build();
        addUserInfoToHealthReport();
    }

    public static void addUser(Network.User user) {
        synchronized (sUsersById) {
            sUsersById.put(user.getId(), user);
        }
    }

    /**
     * A later user whose id is already present replaces the earlier entry, as in addUser.
     */
    public static void addUsers(Collection<Network.User> users) {
        synchronized (sUsersById) {
            for (Network.User user : users) {
                sUsersById.put(user.getId(), user);
            }
        }
    }

    public static int count() {
        synchronized (sUsersById) {
            return sUsersById.size();
        }
    }

    /**
     * Self is checked first, so a map entry with self's id is never returned, and getSelf must be
     * non-null here. Unknown ids give null.
     */
    public static Network.User get(int id) {
        if (Users.getSelf().getId() == id) {
            return sSelf;
        } else {
            synchronized (sUsersById) {
                return sUsersById.get(id);
            }
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while other threads add users.
     */
    public static List<Network.User> getUsers() {
        synchronized (sUsersById) {
            return new ArrayList<>(sUsersById.values());
        }
    }

    public static List<Integer> getUserIds() {
        synchronized (sUsersById) {
            return new ArrayList<>(sUsersById.keySet());
        }
    }

    private static void addUserInfoToHealthReport() {
        Health.putApplicationData("username", getSelf().getUsername());
    }
}
