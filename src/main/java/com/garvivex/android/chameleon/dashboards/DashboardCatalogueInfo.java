/*
 * Names one dashboard asset by guid and builds a fresh Dashboard from it on each request. The file
 * at the first-run folder plus "/" plus guid plus ".xml" is parsed with DOM, and the document's
 * first child is handed to XMLIOParser. Any failure, whether a missing file, bad XML or a parser
 * error, is printed and yields null. DashboardCatalogue.getNewDefaultDashboard treats that null as
 * its cue to fall back.
 */
package com.garvivex.android.chameleon.dashboards;

import android.content.Context;

import com.garvivex.android.chameleon.Feature;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.io.XMLIOParser;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DashboardCatalogueInfo {

    public String guid = "";

    public DashboardCatalogueInfo(String guid){
        this.guid = guid;
    }

    public Dashboard getNewInstance(Context context){
        return loadFromDashboardFromAssets(context);
    }

    private Dashboard loadFromDashboardFromAssets(final Context context){
        Dashboard result = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            // A guid of "weather" opens "weather.xml" inside the first-run folder.
            InputStream asset_stream = context.getAssets().open(Feature.FIRST_RUN_DASHBOARDS_ASSETS_FOLDER+"/"+guid+".xml");
            try {
            Document doc = db.parse(asset_stream);
            // getFirstChild returns the first node of any kind, so the dashboard element must come
            // first in the file.
            Node dashboard = doc.getFirstChild();

            result = XMLIOParser.Dashboard_fromXMLNode(context, dashboard);
            } finally {
                asset_stream.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

}
