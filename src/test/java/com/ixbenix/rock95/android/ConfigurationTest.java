/*
 * Robolectric tests of the configuration store. They check that first start gives a value to every
 * key the main sources read by literal name, and that the Url points at the local test server.
 * They also cover how missing keys and text-stored numbers read back, and that switching city
 * copies that city's values into the active keys. The last test checks that server calls fail with
 * TAException once every server URL leads nowhere.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * Prepares the device through TestApp, sets the application context, and returns the store;
	 * the first test relies on it holding first-start values.
	 */
	private TAConfigurations freshStore() {
		TestApp.prepareDevice();
		TAContext.setAppContext(RuntimeEnvironment.getApplication());
		return TAConfigurations.getConfigurations();
	}

	@Test
	public void firstStartGivesEveryKeyTheCodeReadsPointedAtThisMachine() throws Exception {
		TAConfigurations configs = freshStore();
		// Matches a literal getConfigurations().getString("Key") chain, and likewise getInt,
		// getDouble and getBoolean, capturing the key in group 2. Reads through a variable or a
		// computed key are not found.
		Pattern read = Pattern.compile("getConfigurations\\(\\)\\s*\\.get(String|Int|Double|Boolean)\\(\\s*\"([^\"]+)\"\\s*\\)");
		List<String> missing = new ArrayList<String>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = read.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
				while (m.find()) {
					// getBoolean serves as the presence check, since it returns null for a key
					// that was never stored.
					if (configs.getBoolean(m.group(2)) == null && !isUserData(m.group(2))) {
						missing.add(file.getFileName() + ":" + m.group(2));
					}
				}
			}
		}
		assertTrue("keys without a value: " + missing, missing.isEmpty());
		// The default Url is the test server's base URL plus a trailing slash.
		assertEquals(TestApp.server().getBaseUrl() + "/", configs.getString("Url"));
	}

	/**
	 * Keys that are filled from the user's own choices, so first start rightly leaves them empty.
	 */
	private static boolean isUserData(String key) {
		return key.equals("SelectedCity") || key.equals("CachedAddresses") || key.equals("RecentlySearched")
				|| key.equals("UserEmail");
	}

	@Test
	public void keysNeverStoredAndNumbersStoredAsText() {
		TAConfigurations configs = freshStore();
		assertEquals("", configs.getString("no-such-key"));
		assertNull(configs.getBoolean("ShowToolTip-12345"));
		configs.setStrings(new String[] { "LastLat", "PointCount", "isP2PEnabled" }, new String[] { "43.5", "7", "false" });
		assertEquals(43.5, configs.getDouble("LastLat"), 0);
		assertEquals(7, configs.getInt("PointCount"));
		assertFalse(configs.getBoolean("isP2PEnabled"));
	}

	@Test
	public void switchingCityMakesItsValuesTheActiveOnes() {
		TAConfigurations configs = freshStore();
		// A city's values live under keys prefixed with its name, and switching copies them to the
		// unprefixed keys; Montreal_Title lands under CoverageArea rather than Title.
		TAConfigurations.setCityConfigurations("Montreal", false);
		assertEquals("Montreal", configs.getString("SelectedCity"));
		assertEquals(configs.getDouble("Montreal_DefaultLocationLatitude"), configs.getDouble("CityLat"), 0);
		assertEquals(configs.getString("Montreal_Coverage-MaxLog"), configs.getString("Coverage-MaxLog"));
		assertEquals(configs.getString("Montreal_Title"), configs.getString("CoverageArea"));
	}

	@Test
	public void requestsTheServerGivesNoReplyFailWithTheirException() throws Exception {
		int fetched = TestApp.server().received("get_app_config").size();
		TestApp.launch();
		TestApp.chooseCityIfAsked();
		// the start's own fetches, for its position and then for its city, are over first
		TestApp.waitFor(() -> TestApp.server().received("get_app_config").size() >= fetched + 2);
		TAConfigurations configs = TAConfigurations.getConfigurations();
		// Every server URL is pointed at port 9 on this machine, so each of the three calls below
		// gets no reply and must raise TAException.
		String none = "http://127.0.0.1:9/";
		configs.setStrings(new String[] { "config_server_url", "surveyBaseURL", "Url" }, new String[] { none, none, none });
		TAConfigurations.setCityConfigurations("Montreal", true);
		assertEquals("Montreal", configs.getString("SelectedCity"));
		assertThrows(TAException.class, () -> ServerDelegate.getUserRegisteredStatusFromServer());
		assertThrows(TAException.class, () -> ServerDelegate.getMasterOptionsResponseFromServer("notinterestedreason"));
		assertThrows(TAException.class, () -> ServerDelegate.getAltRouteFinderResponseFromServer(null, -1, -1));
	}
}
