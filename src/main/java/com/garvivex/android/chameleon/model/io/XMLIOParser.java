package com.garvivex.android.chameleon.model.io;

import android.content.Context;
import android.text.TextUtils;

import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.model.App;
import com.garvivex.android.chameleon.model.AppFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Modelable;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.RuleDataLocation;
import com.garvivex.android.chameleon.model.RuleDataNetwork;
import com.garvivex.android.chameleon.model.RuleDataTime;
import com.garvivex.android.chameleon.model.RuleType;
import com.garvivex.android.chameleon.model.ShortcutInstance;
import com.garvivex.android.chameleon.model.User;
import com.garvivex.android.chameleon.model.Wallpaper;
import com.garvivex.android.chameleon.model.Widget;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.model.WidgetInstanceLayout;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.widgets.AppWidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetCatalogue;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the model as XML. A user file and a dashboard asset share this form:
 *
 * <user guid='me' name=''>
 *   <dashboard guid='...' label='Home' wallpaper='asset:wallpapers/wallpaper1.png'>
 *     <widget guid='...' src='...' app_widget_id='-1' x='0' y='0' width='2' height='2' page='0' orientation='1'><![CDATA[instance data]]></widget>
 *     <tray><![CDATA[[tray items as JSON, as their toJSON writes them]]]></tray>
 *     <rule type='schedule' title='...'><![CDATA[IRuleData.toJSONString()]]></rule>
 *   </dashboard>
 *   <folder parentid='...'><![CDATA[linked folder as AppFolder.toJSON writes it]]></folder>
 *   <widget src='...'><data>...</data></widget>   (shared widget data, Widget.toXMLString)
 * </user>
 *
 * Missing attributes take their defaults, so an asset can leave out guids and layout.
 */
public class XMLIOParser
{
	public static User User_fromXMLNode(Context context, Node node) throws JSONException
	{
		User user = new User(getAttribute(node, "guid", ""));
		user.name = getAttribute(node, "name", "");

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeName().contentEquals("dashboard"))
			{
				user.addDashboard(Dashboard_fromXMLNode(context, child));
			}
			else if (child.getNodeName().contentEquals("folder"))
			{
				AppFolder folder = AppFolder.fromJSON(new JSONObject(child.getTextContent()));
				folder.setParentId(getAttribute(child, "parentid", ""));
				user.addLinkedFolder(folder);
			}
			else if (child.getNodeName().contentEquals("widget") && WidgetCatalogue.get() != null)
			{
				// Shared data goes back onto the catalogue's widget of the same src.
				Widget widget = Widget.fromXMLNode(child);
				WidgetInfo info = WidgetCatalogue.get().lookup_getWidgetByGUID(widget.src);
				if (info != null)
				{
					info.setData(widget.getData());
				}
			}
		}
		return user;
	}

	/**
	 * The tray is taken from the dashboard's resolved tray, which the views edit, and linked
	 * folders from the app catalogue once it holds them.
	 */
	public static String User_toXMLString(Context context, User user)
	{
		String r = "<user" + attribute("guid", user.guid) + attribute("name", user.name) + ">\n";

		for (Dashboard dashboard : user.getDashboards())
		{
			r += Dashboard_toXMLString(dashboard);
		}

		if (LaunchableCatalogue.get().hasAddedLinkedFolders())
		{
			for (LaunchableFolder folder : LaunchableCatalogue.get().getLinkedFolders())
			{
				r += "<folder" + attribute("parentid", folder.getParentId()) + "><![CDATA[" + AppFolder.toJSON(folder) + "]]></folder>\n";
			}
		}
		else if (user.getLinkedFolders() != null)
		{
			for (AppFolder folder : user.getLinkedFolders())
			{
				r += "<folder" + attribute("parentid", folder.getParentId()) + "><![CDATA[" + AppFolder.toJSON(new LaunchableFolder(context, folder)) + "]]></folder>\n";
			}
		}

		if (WidgetCatalogue.get() != null)
		{
			for (WidgetInfo info : WidgetCatalogue.get().lookup_getWidgetsWithUserData())
			{
				r += new Widget(info).toXMLString() + "\n";
			}
		}

		r += "</user>";
		return r;
	}

	public static Dashboard Dashboard_fromXMLNode(Context context, Node node) throws JSONException
	{
		Dashboard dashboard = new Dashboard(getAttribute(node, "guid", ""), getAttribute(node, "label", ""));
		dashboard.setWallpaper(new Wallpaper(getAttribute(node, "wallpaper", "")));

		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeName().contentEquals("widget"))
			{
				int app_widget_id = Integer.parseInt(getAttribute(child, "app_widget_id", "-1"));
				WidgetInstance widget = (app_widget_id > -1) ? AppWidgetCatalogue.get().getWidgetInstance(app_widget_id) : new WidgetInstance(getAttribute(child, "src", ""));
				if (widget != null)
				{
					if (!getAttribute(child, "guid", "").contentEquals(""))
					{
						widget.setGUID(getAttribute(child, "guid", ""));
					}
					WidgetInstanceLayout layout = new WidgetInstanceLayout(getInt(child, "x"), getInt(child, "y"), getInt(child, "width"), getInt(child, "height"), getInt(child, "orientation"));
					layout.page = getInt(child, "page");
					widget.setLayout(layout);

					String data = StringUtils.decrypt(child.getTextContent(), WidgetInstance.DEFAULT_VALUE_1);
					if (!data.contentEquals(""))
					{
						widget.setData(data);
					}
					// The dashboard is what the widget's local storage folder hangs from.
					widget.setDashboard(dashboard);
					dashboard.addWidget(widget);
				}
			}
			else if (child.getNodeName().contentEquals("tray"))
			{
				ArrayList<Modelable> tray = new ArrayList<Modelable>();
				JSONArray items = new JSONArray(child.getTextContent());
				for (int j = 0; j < items.length(); j++)
				{
					JSONObject item = items.getJSONObject(j);
					String type = item.getString("type");
					Modelable tray_item = null;
					if (type.contentEquals("app"))
					{
						tray_item = App.fromJSON(item);
					}
					else if (type.contentEquals("folder"))
					{
						tray_item = AppFolder.fromJSON(item);
					}
					else if (type.contentEquals("shortcut"))
					{
						tray_item = ShortcutInstance.fromJSON(item);
					}
					if (tray_item != null)
					{
						tray.add(tray_item);
					}
				}
				dashboard.setAppTray(tray);
			}
			else if (child.getNodeName().contentEquals("rule"))
			{
				Rule rule = new Rule(getAttribute(child, "type", ""), getAttribute(child, "title", ""));
				String json = child.getTextContent();
				if (rule.isType(RuleType.SCHEDULE))
				{
					rule.setData(RuleDataTime.fromJSONString(json));
				}
				else if (rule.isType(RuleType.WIFI))
				{
					rule.setData(RuleDataNetwork.fromJSONString(json));
				}
				else if (rule.isType(RuleType.LOCATION))
				{
					rule.setData(RuleDataLocation.fromJSONString(json));
				}
				dashboard.addRule(rule);
			}
		}
		return dashboard;
	}

	/**
	 * Widget data is encrypted when the widget asks for it; Dashboard_fromXMLNode decrypts with
	 * the same key and takes plain text as it is.
	 */
	private static String Dashboard_toXMLString(Dashboard dashboard)
	{
		String r = "<dashboard" + attribute("guid", dashboard.getGUID()) + attribute("label", dashboard.label)
				+ attribute("wallpaper", dashboard.getWallpaper() != null ? dashboard.getWallpaper().src : "") + ">\n";

		for (WidgetInstance widget : dashboard.getWidgets())
		{
			WidgetInstanceLayout layout = widget.getLayout();
			String data = widget.getDataAsString();
			if (widget.useDataEncryption())
			{
				data = StringUtils.encrypt(data, WidgetInstance.DEFAULT_VALUE_1);
			}
			r += "<widget" + attribute("guid", widget.getGUID()) + attribute("src", widget.getSRC()) + attribute("app_widget_id", widget.getAppWidgetId())
					+ attribute("x", layout.x) + attribute("y", layout.y) + attribute("width", layout.width) + attribute("height", layout.height)
					+ attribute("page", layout.page) + attribute("orientation", layout.orientation) + "><![CDATA[" + data + "]]></widget>\n";
		}

		ArrayList<IconGrid.ListItem> tray = dashboard.getAppTrayApps();
		if (tray != null)
		{
			JSONArray tray_json = new JSONArray();
			for (IconGrid.ListItem item : tray)
			{
				JSONObject item_json = item.toJSON();
				if (item_json != null)
				{
					tray_json.put(item_json);
				}
			}
			r += "<tray><![CDATA[" + tray_json.toString() + "]]></tray>\n";
		}

		for (Rule rule : dashboard.getRules())
		{
			r += "<rule" + attribute("type", rule.getType().getType()) + attribute("title", rule.title) + "><![CDATA[" + rule.getData().toJSONString() + "]]></rule>\n";
		}

		r += "</dashboard>\n";
		return r;
	}

	private static String attribute(String name, Object value)
	{
		return " " + name + "='" + TextUtils.htmlEncode(String.valueOf(value)) + "'";
	}

	private static String getAttribute(Node node, String name, String default_value)
	{
		Node attribute = node.getAttributes().getNamedItem(name);
		return (attribute != null) ? attribute.getTextContent() : default_value;
	}

	private static int getInt(Node node, String name)
	{
		return Integer.parseInt(getAttribute(node, name, "0"));
	}
}
