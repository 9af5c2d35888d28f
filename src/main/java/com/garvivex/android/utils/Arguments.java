/*
 * Wraps an org.json JSONObject as a bag of named arguments: it is built empty, parsed from a
 * string or seeded with one pair, then extended with add and read with get or its typed helpers. A
 * failed parse or put leaves the wrapped object null, which isNull reports; add and get then
 * swallow the errors, adding nothing or returning null.
 */
package com.garvivex.android.utils;

import org.json.JSONObject;

public class Arguments {

    private JSONObject json = null;

    public Arguments(){
        json = new JSONObject();
    }

    public Arguments(String strJSON){
        try{
            json = new JSONObject(strJSON);
        }catch (Exception e){
            json = null;
        }
    }

    public Arguments(String name, Object value){
        try{
            json = new JSONObject();
            json.put(name,value);
        }catch (Exception e){
            json = null;
        }
    }

    public boolean isNull(){
        return (json == null);
    }

    public String toString(){
        return json.toString();
    }

    public void add(String name,Object value){
        try{
            json.put(name,value);
        }catch (Exception e){

        }
    }

    public Object get(String name){
        Object o = null;
        try{
            o =  json.get(name);
        }catch (Exception e){

        }
        return o;
    }

    public String getString(String name){
        return (String)get(name);
    }

    /**
     * Only the String "true" matches, so a stored Boolean true gives false.
     */
    public boolean getBoolean(String name){
        Object s = get(name);
        return (s!=null && s.equals("true"));
    }

    public JSONObject getJSONObject(){
        return json;
    }

}
