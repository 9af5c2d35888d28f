/*
 * Reads widget manifest XML into flat maps keyed by dotted paths and into WidgetManifest objects,
 * and starts update checks for widgets. parseWidgetManifest walks the XML with a pull parser,
 * keeps the path of open tags, and stores text under that path. It also folds entry points,
 * permissions, resources and ignore lists into newline-joined values. parseManifest reads a
 * manifest file through that map and copies the values into a WidgetManifest with defaults, then
 * rebuilds the numbered entry points. getManifestVersion gives a zero-padded version so versions
 * compare as plain strings, and the two install methods only construct WidgetInstaller objects,
 * whose constructor starts the download.
 */
package com.garvivex.android.chameleon.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.utils.Arguments;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class WidgetInstallUtil {

	/**
	 * Gives "MMM.mmm.rrr" with each part padded to three digits, so String.compareTo orders
	 * versions numerically while each part stays below 1000. Only the last widget block of the
	 * lowercased text is read, so tag case does not matter. Example: "<widget><version> 2.10
	 * </version></widget>" gives "2.10", then "002.010.000".
	 */
	public static String getManifestVersion(String xml) {
		if (xml == null) return "000.000.000";
		if (xml.isEmpty()) return "000.000.000";

		String temp = xml.toLowerCase();

		int i,j;

		i = temp.lastIndexOf("<widget>");
		j = temp.lastIndexOf("</widget>");
		if ((i == -1) || (j == -1)) return "000.000.000";

		// The substring keeps the opening tag but stops before the closing one, so the version
		// search below only sees this block.
		String widget = temp.substring(i, j);

		if (widget == null) return "000.000.000";
		if (widget.isEmpty()) return "000.000.000";

		i = widget.lastIndexOf("<version>");
		j = widget.lastIndexOf("</version>");
		if ((i == -1) || (j == -1)) return "000.000.000";

		String version = widget.substring(i, j);

		if (version == null) return "000.000.000";
		if (version.isEmpty()) return "000.000.000";

		// The slice still starts with "<version>", so that tag's length is skipped before
		// trimming.
		temp = version.substring("<version>".length()).trim();

		// Parts after the third are ignored, and a missing part stays 0.
		String[] versions = temp.split("\\.");

		int major = 0, minor = 0, revision = 0;

		// Each part is parsed in its own try, so one bad part only falls back to 0. For example
		// "1.x.3" gives "001.000.003".
		try {
			if (versions.length >= 1) {
				major = Integer.parseInt(versions[0]);
			}
		} catch (Exception e) { }

		try {
			if (versions.length >= 2) {
				minor = Integer.parseInt(versions[1]);
			}
		} catch (Exception e) { }

		try {
			if (versions.length >= 3) {
				revision = Integer.parseInt(versions[2]);
			}
		} catch (Exception e) { }

		String result = String.format("%03d.%03d.%03d", major, minor, revision);

		return result;
	}
	
	/**
	 * Returns null when parsing throws, which includes a null xml. Keys are lowercased dotted tag
	 * paths from the root. For example, <manifest><widget><name lang="fr">X</name> stores
	 * "manifest.widget.name.fr" = "X". Text under an element with exactly one attribute gets the
	 * type or lang value as a suffix. Otherwise it goes under the plain path, and a later text
	 * with the same key overwrites the earlier one.
	 */
	public static HashMap<String, String> parseWidgetManifest(String xml) {

		HashMap<String, String> manifest = new HashMap<String, String>();	
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> ignore = new ArrayList<String>();
		ArrayList<String> permissions = new ArrayList<String>();
		
		// Holds the conditions of the entry point now open. They are emptied each time an
		// entrypoint closes.
		ArrayList<String> conditions = new ArrayList<String>();

		try{
			String targetPage = "";
			int numEntryPoints = 0;
			int eventType = -1;

			InputStream is;    

			is = new ByteArrayInputStream(xml.getBytes());

			InputStreamReader isr = new InputStreamReader(is);
			XmlPullParser parser = Xml.newPullParser();

			// xpath is the dot-joined names of the open elements. attrs holds the attributes read
			// since the last end tag.
			String xpath = "";
			HashMap<String, String> attrs = new HashMap<String, String>();    

			parser.setInput(isr);
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name=null;
				String value=null;

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT: break;
				case XmlPullParser.START_TAG:
					xpath += (xpath.equals("") ? "" : ".") + parser.getName();
					for (int i=0; i < parser.getAttributeCount(); i++) {
						name = parser.getAttributeName(i);
						value = parser.getAttributeValue(i);
						attrs.put(name, value);
					}
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					// Conditions and target pages are matched without regard to case and are
					// recorded even when blank, unlike the general storing below.
					if (xpath.equalsIgnoreCase("manifest.entrypoints.entrypoint.condition")) {
						conditions.add(text);
					}
					
					if (xpath.equalsIgnoreCase("manifest.entrypoints.entrypoint.targetpage")) {
						targetPage = text;
					}

					// Skips text that is only whitespace, such as the indentation between tags.
					if (text.trim().length() > 0) {
						// With one attribute that is neither type nor lang, the text is not stored
						// at all.
						if (attrs.size() == 1) {
							String type = attrs.get("type");
							if (type != null && (!type.isEmpty())) {
								manifest.put(xpath.toLowerCase() + "." + type.toLowerCase(), text);
							}
							String lang = attrs.get("lang");
							if (lang != null && (!lang.isEmpty())) {
								manifest.put(xpath.toLowerCase() + "." + lang.toLowerCase(), text);
							}
						} else {
							manifest.put(xpath.toLowerCase(), text);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Each closing entrypoint stores its target page, then its conditions, one per
					// line, under a key numbered from 1. For example
					// "manifest.entrypoints.entrypoint.1" = "page.html\ncond1". parseManifest
					// reads these back in order.
					if (xpath.equalsIgnoreCase("manifest.entrypoints.entrypoint")) {
						numEntryPoints++;
						String key = "manifest.entrypoints.entrypoint." + numEntryPoints;
						manifest.put(key, targetPage + "\n" + StringUtils.join(conditions, "\n"));
						targetPage = "";
						conditions.clear();
					}
					
					if (xpath.equalsIgnoreCase("manifest.permissions.permission")) {
						// attrs still holds this element's name attribute, because it is only
						// cleared after these checks.
						permissions.add(attrs.get("name"));
					}
					
					if (xpath.equalsIgnoreCase("manifest.resources.resource")) {
						files.add(attrs.get("name"));
					}

					if (xpath.equalsIgnoreCase("manifest.ignore.resource")) {
						ignore.add(attrs.get("name"));
					}

					attrs.clear();
					// Pops the last path segment. Closing "name" in "manifest.widget.name" removes
					// 4 characters plus the dot, leaving "manifest.widget". max(0, …) covers the
					// root tag, which has no dot before it.
					int end = Math.max(0, xpath.length() - parser.getName().length() - 1);
					xpath = xpath.substring(0,end);
					break;
				default: break;
				}
				eventType = parser.next();
			}    

		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} 
		// These three keys are added after every successful parse, even when no such elements
		// appeared.
		manifest.put("manifest.resources.static", StringUtils.join(files, "\n"));
		manifest.put("manifest.resources.ignore", StringUtils.join(ignore, "\n"));
		manifest.put("manifest.permissions", StringUtils.join(permissions, "\n"));
		return manifest;
	}

	/**
	 * Only "true" or "false", in any case, change the result. null, empty or any other text gives
	 * the default.
	 */
	private static boolean parseBoolean(String value, Boolean defaultValue) {
		Boolean result = defaultValue;

		if (value == null) return result;
		if (value.isEmpty()) return result;

		if (value.equalsIgnoreCase("true")) {
			result = true;
		} else if (value.equalsIgnoreCase("false")) {
			result = false;
		}

		return result;
	}

	/**
	 * Takes the plain key's value, then overrides it with key + "." + the language from
	 * Resources.getLanguage() if that key exists. It returns "" when neither exists. For example,
	 * "manifest.widget.name" with "fr" looks up "manifest.widget.name.fr".
	 */
	public static String getLocalizedValue(String key, HashMap<String, String> map) {
		String value = "";
		if (map.get(key) != null) {
			value =  map.get(key);
		}
		String lang = Resources.getLanguage();
		String k = key + "." + lang;

		if (map.get(k) != null) {
			value =  map.get(k);
		}
		return value;
	}

	/**
	 * Fills the given manifest in place and returns it. If the file is missing or the manifest is
	 * null, nothing is done. If parsing fails, the fields stay untouched but onParsingComplete
	 * still runs.
	 */
	public static WidgetManifest parseManifest(WidgetManifest manifest, File manifestFile) {
		if (manifestFile != null && manifestFile.exists() && manifest != null) {
			String xml = FileUtils.readString(manifestFile.getAbsolutePath());
			HashMap<String, String> map = parseWidgetManifest(xml);
			if (map != null) {
				manifest.allowAction = parseBoolean(map.get("manifest.style.allowaction"), true);
				manifest.allowConfigure = parseBoolean(map.get("manifest.style.allowconfigure"), true);
				manifest.allowRefresh = parseBoolean(map.get("manifest.style.allowrefresh"), true);
				manifest.usedataencryption = parseBoolean(map.get("manifest.style.useencryption"), true);
				
				manifest.author.name = map.get("manifest.author.name");

				manifest.author.website = map.get("manifest.author.website");
				manifest.author.email = map.get("manifest.author.email");
				
				manifest.author.addSupport("email", map.get("manifest.author.support.email"));
				manifest.author.addSupport("URL", map.get("manifest.author.support.url"));
				
				manifest.author.website = map.get("manifest.author.website");
				manifest.baseURL = map.get("manifest.widget.baseurl");
				try {
					// Color.parseColor throws IllegalArgumentException for text it cannot read,
					// which falls back to the default colour.
					manifest.color = map.containsKey("manifest.style.color") ? Color.parseColor(map.get("manifest.style.color")) : WidgetManifest.DEFAULT_COLOUR;
				} catch (IllegalArgumentException ex) {
					manifest.color = WidgetManifest.DEFAULT_COLOUR;
				}
				manifest.description = getLocalizedValue("manifest.widget.description", map);
				manifest.guid = map.get("manifest.widget.guid");
				manifest.icon = null;
				manifest.iconURL = map.get("manifest.style.icons.large");
				// Size limits are not read from the manifest and are always set to these fixed
				// bounds.
				manifest.maxHeight = Integer.MAX_VALUE;
				manifest.maxWidth = Integer.MAX_VALUE;
				manifest.minHeight = 0;
				manifest.minWidth = 0;

				manifest.name = getLocalizedValue("manifest.widget.name", map);
				manifest.resources = null;
				manifest.showContrastBackground = parseBoolean(map.get("manifest.style.showbackgroundshadow"), true);
				manifest.showTitleBar = parseBoolean(map.get("manifest.style.showtitlebar"), true);
				manifest.showColouredCircle = true;

				manifest.version = map.get("manifest.widget.version");

				int i = 0;
				
				// Reads entrypoint.1, .2 and so on until a key is missing or a value is blank, so
				// the numbering must have no gaps. The first line is the target page and the rest
				// are conditions.
				while (true) {
					i++;
					String key = "manifest.entrypoints.entrypoint." + i;
					if (key != null && map.containsKey(key)) {
						String value = map.get(key);
						Log.d("test", "Load Page URL: found conditions:");
						if (value.trim().isEmpty()) break;
						WidgetManifest.EntryPoint e = new WidgetManifest.EntryPoint();
						
						String[] list = value.split("\n");
						e.setTargetPage(list[0]);
						Log.d("test", "Load Page URL: target page:"+list[0]);

						for (int l = 1; l < list.length; l++) {
							e.addCondition(list[l]);
							Log.d("test", "Load Page URL: condition:"+list[l]);
						}
						manifest.entrypoints.add(e);

					} else {
						break;
					}
				}

			}

			manifest.onParsingComplete();
		}
		return manifest;
	}

	/**
	 * Each entry is parsed as Arguments for its "baseurl". Constructing a WidgetInstaller with a
	 * context and URL starts an asynchronous manifest download and a possible install.
	 */
	public static void installDefaultWidgets(ArrayList<String> baseURLs) {

		if (baseURLs == null || baseURLs.size() < 1) return;

		Context c = Resources.getContext();
		
		for (int i=0; i < baseURLs.size(); i++) {
			Arguments args = new Arguments(baseURLs.get(i));
			String baseurl = args.getString("baseurl");
			WidgetInstaller wi = new WidgetInstaller(c, baseurl);
		}		
	}

	/**
	 * For each folder under root/widgets, reads its manifest.xml and reruns the update check
	 * against the baseurl that manifest records. Folders whose manifest fails to parse are
	 * skipped.
	 */
	public static void updateInstalledWidgets(Context context) {
		String root = FileUtils.getRootFolderPath(context);

		ArrayList<String> folders = FileUtils.listFolders(null, root + "/widgets");
		for (int i=0; i < folders.size(); i++) {
			String xmlfile = folders.get(i) + "/manifest.xml";
			String xml = FileUtils.readString(xmlfile);
			HashMap<String, String> manifest = WidgetInstallUtil.parseWidgetManifest(xml);
			if (manifest != null) {
				String guid = manifest.get("manifest.widget.guid");
				String baseurl = manifest.get("manifest.widget.baseurl");
				WidgetInstaller wi = new WidgetInstaller(context, baseurl);
			}
		}
	}
}
