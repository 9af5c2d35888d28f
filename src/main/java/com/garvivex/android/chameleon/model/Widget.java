/*
 * Represents a placed widget, either an Android app widget known by id or a widget keyed by a GUID
 * in src, and serializes it to and from an XML fragment. toXMLString writes a widget element with
 * one data child per composite part, or a single data child. It takes that data from the attached
 * WidgetInfo and encrypts it with DEFAULT_VALUE_1 when the info asks for it. fromXMLNode passes
 * every data text through StringUtils.decrypt and builds a Widget that has no info.
 */
package com.garvivex.android.chameleon.model;

import android.util.Log;

import com.garvivex.android.chameleon.widgets.AndroidAppWidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetInfo;
import com.garvivex.android.chameleon.widgets.WidgetInfo.CatalogueWidgetCompositeData;
import com.garvivex.android.utils.StringUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Widget {
	public static final String TAG = "ChameleonDebug.Widget";
	public static final String DEFAULT_VALUE_1 = "666fff0fa13548ce89ed5370121d9106";

	public WidgetInfo getInfo() {
		return info;
	}

	/**
	 * Stays -1 until setId is called.
	 */
	private int id = -1;
	public String src = "";
	public int app_widget_id = -1;
	public ArrayList<CatalogueWidgetCompositeData> data;
	private WidgetInfo info;
	
	public Widget(String src,ArrayList<CatalogueWidgetCompositeData> data){
		this.src = src;
		this.data = data;
	}

	
	public void setId(int value){
		id = value;
	}
	
	public int getId(){
		return id;
	}
	
	
	/**
	 * An AndroidAppWidgetInfo with an app widget id other than -1 sets only app_widget_id and
	 * leaves src empty, so toXMLString then writes src=''; any other info is keyed by its GUID.
	 */
	public Widget(WidgetInfo info){
		this.info = info;
		
		if(info instanceof AndroidAppWidgetInfo){
			AndroidAppWidgetInfo a_info = ((AndroidAppWidgetInfo)info);
			if(a_info.getAppWidgetID() != -1){
				this.app_widget_id = a_info.getAppWidgetID();
			} else {
				this.src = info.getGUID();
			}
		}else {		
			this.src = info.getGUID();
		}
	}
	public Widget(int app_widget_id,ArrayList<CatalogueWidgetCompositeData> data){
		this.app_widget_id = app_widget_id;
		this.data = data;
	}
	
	/**
	 * Writes only src and data; without info, as for widgets built by the other two constructors,
	 * the element has no data children. Values are concatenated in as they are.
	 */
	public String toXMLString(){
		String r = "";
		
		r += "<widget src='"+src+"'>";
		
		Log.d(TAG,"Writing Widget:"+src);
		
		if(info != null){
			if(info.usesCompositeData()){
				ArrayList<CatalogueWidgetCompositeData> datas = info.getCompositeData();
				for(CatalogueWidgetCompositeData d:datas){
					r += "<data src='"+d.suffix+"'>";
					String data_str = d.getDataAsString();
					if(info.useDataEncryption()){
						data_str = StringUtils.encrypt(d.getDataAsString(), DEFAULT_VALUE_1);
					}
					r += "<![CDATA["+data_str+"]]>";
					r +="</data>\n";
				}
			} else {
				r += "<data>";				
				String data_str = info.getDataAsString();
				if(info.useDataEncryption()){
					data_str = StringUtils.encrypt(info.getDataAsString(), DEFAULT_VALUE_1);
				}
				r += "<![CDATA["+data_str+"]]>";
				r +="</data>\n";
			}
			
			
			
		}
		
		
		r += "</widget>";
		
		return r;
	}
	
	public ArrayList<CatalogueWidgetCompositeData> getData() {
		return this.data;
	}

	/**
	 * A missing src attribute throws. Only children named data are read, so whitespace text nodes
	 * are skipped. Each part is keyed by its app_widget_id attribute, else its src attribute, else
	 * an empty string, and a part whose construction throws is printed and left out.
	 */
	public static Widget fromXMLNode(Node widgetnode) {
		String asrc = widgetnode.getAttributes().getNamedItem("src").getTextContent();
		ArrayList<CatalogueWidgetCompositeData> datas = new ArrayList<CatalogueWidgetCompositeData>();
		
		NodeList child_nodes = widgetnode.getChildNodes();
		for(int i=0; i < child_nodes.getLength(); i++) {
			Node child_node = child_nodes.item(i);
			if(child_node.getNodeName().contentEquals("data")) {
				
				Node data_src = child_node.getAttributes().getNamedItem("src");
				Node data_app_widget_id = child_node.getAttributes().getNamedItem("app_widget_id");
				
				
				// Decryption sits outside the try, so any exception it raises propagates to the
				// caller instead of skipping just this part.
				String data_str = StringUtils.decrypt(child_node.getTextContent(), DEFAULT_VALUE_1);
				try {
					
					
					CatalogueWidgetCompositeData cdata;
					if(data_app_widget_id != null) {					
						cdata = new CatalogueWidgetCompositeData(data_app_widget_id.getTextContent(),data_str);
					} else if(data_src != null) {					
						cdata = new CatalogueWidgetCompositeData(data_src.getTextContent(),data_str);
					} else {
						cdata = new CatalogueWidgetCompositeData("",data_str);
					}
					
					datas.add(cdata);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		Widget r =  new Widget(asrc,datas);
		return r;
	}
	
}
