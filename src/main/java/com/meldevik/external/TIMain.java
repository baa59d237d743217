package com.meldevik.external;

import com.meldevik.data.LoginManager;
import com.meldevik.gui.Environment;
import com.meldevik.gui.windowmaster.WindowMaster;
import com.meldevik.util.AutoFactory;

import java.util.HashMap;

public class TIMain {
    private TIMain(){assert false:"Don't call me!";}
    
    private static boolean loggedIn = false;
    
    public static void setObfuscatedUserName(String username){
        LoginManager loginManager=Environment.getInstance().getConnectionMaster().getLoginManager();
        loginManager.setUseSpecialLogin(true);
        loginManager.setUsername(username);
        loginManager.setVendorId("E*TRADE Java II");
        loggedIn = true;
    }
    
    /**
     * Each call returns a new WindowMaster; before any login call it throws IllegalStateException
     * instead.
     */
    public static PanelPair createPanelPair(){
        if(!loggedIn)
            throw new IllegalStateException("Please call setObfuscatedUserName() first.");
        return new WindowMaster();
    }
    
    
    private static HashMap<String,Object> preferences = new HashMap<String,Object>();
    
    /**
     * Returns the stored map itself, so entries a caller adds are seen by every later reader.
     */
    public static HashMap<String,Object> getUserPreferences(){
        return preferences;
    }
    
    /**
     * A null argument becomes an empty map, so getUserPreferences never returns null. AutoFactory
     * is told only after the field is replaced.
     */
    public static void restoreUserPreferences(HashMap<String,Object> preferences){
        if (null==preferences)
            TIMain.preferences = new HashMap<String,Object>();
        else
            TIMain.preferences = preferences;
        AutoFactory.userPreferencesChanged();
    }
    
    public interface PreferencesChangedListener{
        void onPreferencesChanged();
    }
    
    /**
     * Holds at most one listener; each set call replaces the previous one, and null clears it.
     */
    private static PreferencesChangedListener listener = null;
    
    public static void setPreferencesChangedListener(PreferencesChangedListener listener){
        TIMain.listener = listener;
    }
    
    /**
     * Does nothing when no listener has been set.
     */
    public static void savePreferences(){
        if (null!=listener)
            listener.onPreferencesChanged();
    }
}
