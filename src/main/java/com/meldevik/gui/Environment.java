package com.meldevik.gui;

import com.meldevik.data.ConnectionMaster;
import com.meldevik.util.AutoFactory;
import com.meldevik.util.SymbolListsCacheManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * There are certain objects that should always exist throughout the execution of the program.
 *
 */
public class Environment {

	/**
	 * The usual logger.
	 */
	private static final Logger logger = Logger.getLogger(Environment.class.getName());

	private static Environment instance;
	/**
	 * Created on first use. Every later call returns the same object.
	 */
	public static Environment getInstance() {
		if (null == instance)
			instance = new Environment();
		return instance;
	}

	/**
	 * The default constructor really does matter.  This establishes the connection
	 * with the rest of the program.
	 */
	private Environment() {
		connectionMaster = new ConnectionMaster();
		// The factory is given the connection master itself, so it is set after construction. The
		// symbol list cache uses the master's list manager, so it must come after.
		connectionMaster.getConnectionBase().setConnectionFactory(AutoFactory.initialize(
				connectionMaster));
		symbolListCacheManager = new SymbolListsCacheManager(
				connectionMaster.getListManager());
	}
	
	/**
	 * Shared by every window through the static getter and setter until replaced.
	 */
	private static String strategyString = "O=8000000000000000000000000_41D_0&WN=My+Alerts";
	
	private final ConnectionMaster connectionMaster;
	
	private final SymbolListsCacheManager symbolListCacheManager;

	/**
	 * Get a complete network and data management facility.
	 */
	public ConnectionMaster getConnectionMaster() {
		return connectionMaster;
	}

	/**
	 * These objects keep all of the symbol lists defined by the user (server)
	 * in memory and available throughout the run of the program.  Each instance
	 * of this class can be used for a different purpose.
	 */
	public SymbolListsCacheManager getSymbolListsCacheManager() {
		return symbolListCacheManager;
	}
	
	/**
	 * The color of the symbol row in the Alert panel's alert table when the row is selected.
	 * @return
	 */
	public Color getSelectedRowBackgroundColor() {
		return new Color(0x3399FF);
	}
	
	/**
	 * The color of the symbol in the Alert panel's alert table when the row is selected.
	 * @return
	 */
	public Color getSelectedRowForegroundColor() {
		return Color.WHITE;
	}
	
	/**
	 * The color of the symbol row in the Alert panel's alert table when the row is
	 * recent and unselected.
	 * @return
	 */
	public Color getRecentRowBackgroundColor() {
		return Color.BLACK;
	}
	
	/**
	 * The color of the symbol in the Alert panel's alert table when the row is
	 * recent and unselected.
	 * @return
	 */
	public Color getRecentRowForegroundColor() {
		return Color.WHITE;
	}
	
	/**
	 * For now I'll assume my user always wants this, whereever they are.
	 */
	public TimeZone getTimeZone() {
		return TimeZone.getTimeZone(EASTERN_TIME_ZONE_ID);
	}
	private final String EASTERN_TIME_ZONE_ID = "America/New_York";
	
	/**
	 * Get a real date, representing the beginning of the market day
	 * (9:30 Eastern Time).
	 * 
	 * This may or may not be relevant to a specific user,
	 * depending on how far they are from the Eastern Time Zone.
	 */
	@SuppressWarnings("static-access")
	public Date getMarketOpenLocalTime() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(EASTERN_TIME_ZONE_ID));
		// Year, month and day are today's in Eastern time, not the local date. Calendar.set leaves
		// MILLISECOND at the current value.
		cal.set(cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DAY_OF_MONTH), 
				9, 30, 0
		);
		return cal.getTime();
	}
	
	/**
	 * Get a real date, representing the end of the market day
	 * (16:00 Eastern Time).
	 * 
	 * This may or may not be relevant to a specific user,
	 * depending on how far they are from the Eastern Time Zone.
	 */
	@SuppressWarnings("static-access")
	public Date getMarketCloseLocalTime() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(EASTERN_TIME_ZONE_ID));
		cal.set(cal.get(cal.YEAR), cal.get(cal.MONTH), cal.get(cal.DAY_OF_MONTH), 
				16, 0, 0
		);
		return cal.getTime();
	}

	/**
	 * The current time in the US equity markets' time zone.
	 * 
	 * This may or may not be relevant to a specific user,
	 * depending on how far they are from the Eastern Time Zone.
	 * @return
	 */
	public Calendar getCalendarInPreferredTimeZone() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(EASTERN_TIME_ZONE_ID));
		return cal;
	}

	/**
	 * @param date
	 * @param format
	 * @return
	 */
	public String getFormattedDateTime(Date date, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		// Always formats in Eastern time, whatever the JVM default zone is.
		dateFormat.setTimeZone(getTimeZone());
		return dateFormat.format(date);
	}

	/**
	 * The current time in the US equity markets' time zone.
	 * 
	 * This may or may not be relevant to a specific user,
	 * depending on how far they are from the Eastern Time Zone.
	 * @return
	 */
	public Date getDateInPreferredTimeZone() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(EASTERN_TIME_ZONE_ID));
		return cal.getTime();
	}

	/**
	 * 
	 * @param alertCollaborateString string used in exit alert
	 * @return windowName parameter in the given string
	 */
	public String getWindowName(String alertCollaborateString) throws UnsupportedEncodingException{
		// Returns null when there is no WN key. For example, "...&WN=My+Alerts" gives "My Alerts".
		Map<String, String> parameters = splitQuery(alertCollaborateString);
		return(parameters.get("WN"));
	}

	/***
	 * 
	 * @param query
	 * @return query parameters key-value pairs
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String,String> splitQuery(String query) throws UnsupportedEncodingException {
		Map<String,String> query_pairs = new LinkedHashMap<String,String>();
		// Each pair splits at its first '=', so "a=b=c" maps a to "b=c". A pair without '=' makes
		// substring throw. A duplicate key keeps its first position but takes the last value.
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			query_pairs.put(
					URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
					URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
			);   	
		}
		return query_pairs;
	}

	/**
	 * Play the specified audio file and immediately release, when play stops  
	 * @param soundFile java.io.File type.
	 */
	public static void playSound(final File soundFile) {
		if(soundFile != null){
			try (AudioInputStream audioIn = AudioSystem.getAudioInputStream(soundFile)) {
				Clip clip = AudioSystem.getClip();
				clip.open(audioIn);
				// Closing the line on STOP frees it once playback ends. The method returns without
				// waiting for the sound to finish.
				clip.addLineListener(new LineListener() {
					@Override
					public void update(LineEvent event) {
						if (event.getType() == LineEvent.Type.STOP) {
							event.getLine().close();
						}
					}
				});
				clip.start();
			} catch (UnsupportedAudioFileException e) {
				logger.warn(e.toString());
			} catch (IOException e) {
				logger.warn(e.toString());
			} catch (LineUnavailableException e) {
				logger.warn(e.toString());
			} catch(Exception e){
				logger.warn("other exception",e);
			}
		}     
	}

	public static String getFavColumnsOddsmaker(){
		return strategyString;
	}

	public static void setFavColumnsOddsmaker(String data){
		strategyString = data;
	}


	/**
	 * Get a JLabel with a background image set, given the path to the image.
	 */
	public static JLabel getImageIcon(String pathToImage){
		BufferedImage image = null;
		JLabel formIcon = null;
		try (InputStream in = instance.getClass().getResourceAsStream(pathToImage)) {
			// Reads the instance field directly, so getInstance() must have run first. Returns
			// null when no image could be read.
			image = ImageIO.read(in);
		} catch (IOException | IllegalArgumentException ex) {
			logger.warn(ex.toString());
		}
		if(image != null){
			ImageIcon imageIcon = new ImageIcon(image);
			formIcon = new JLabel();
			formIcon.setIcon(imageIcon);
		}
		return formIcon;
	}
	
	/**
	 * Get the real object from the class path.
	 * If it's an animated GIF, I'll try to setup the automatic animation for that.
	 */
	public static JLabel getAnimatedImageIcon(String pathToImage){
		ClassLoader cldr = getInstance().getClass().getClassLoader();
		// ClassLoader paths take no leading slash, unlike the Class-relative lookup in
		// getImageIcon.
		URL imageURL   = cldr.getResource(pathToImage);
		if(imageURL == null)
			return null;
		ImageIcon icon = new ImageIcon(imageURL);
		JLabel label = new JLabel(icon);
		// Gives the icon an observer so animated GIF frames keep updating.
		icon.setImageObserver(label);
		return label;
	}
}
