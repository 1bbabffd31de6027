/*
 * Null-tolerant wrappers around org.json that swallow every exception. Setters do nothing when the
 * target object is null; getString, getFile, getUri and getJsonFromArray return null for a missing
 * key, wrong type or null container, while getArray and getObject return a new empty container
 * that is not attached to p. setFile and setUri store the Java object itself, which getFile and
 * getUri read back by casting.
 */
package com.sylanor.ssem.comm;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSON {
    public static String getString(JSONObject p, String key){
        if(p == null) return null;
        String str = null;
        try{
             // getString coerces non-string values, so a stored number 5 comes back as the string
             // 5.
             str = p.getString(key);
        }catch(Exception e){

        }
        return str;
    }
    public static void setString(JSONObject p, String key, String value){
        if(p == null) return;
        try{
            // Putting a null value removes any existing mapping for the key instead of storing a
            // JSON null.
            p.put(key,value);
        }catch(Exception e){

        }
    }
    public static void setArray(JSONObject p, String key, JSONArray value){
        if(p == null) return;
        try{
            p.put(key,value);
        }catch(Exception e){

        }
    }

    public static void setFile(JSONObject p, String key, File f){
        if(p == null) return;
        try{
            p.put(key,f);
        }catch(Exception e){

        }
    }
    public static void setUri(JSONObject p, String key, Uri f){
        if(p == null) return;
        try{
            p.put(key,f);
        }catch(Exception e){

        }
    }
    public static void setLong(JSONObject p, String key, long value){
        if(p == null) return;
        try{
            p.put(key,value);
        }catch(Exception e){

        }
    }

    public static void setBoolean(JSONObject p, String key, boolean value){
        if(p == null) return;
        try{
            p.put(key,value);
        }catch(Exception e){

        }
    }
    public static void setObject(JSONObject p, String key, JSONObject o){
        if(p == null) return;
        try{
            p.put(key,o);
        }catch(Exception e){

        }
    }
    public static void setObject2(JSONObject p, String key, Object json){
        if(p == null) return;
        try{
            p.put(key,json);
        }catch(Exception e){

        }
    }
    public static JSONArray getArray(JSONObject p, String key){
        JSONArray arr = null;
        try{
            // A null p throws inside the try and is caught, so it yields an empty array just like
            // a missing key or a non-array value.
            arr = p.getJSONArray(key);
        }catch (Exception e){

        }
        if(arr == null) arr = new JSONArray();
        return arr;
    }
    public static JSONObject getObject(JSONObject p, String key){
        JSONObject obj = null;
        try{
            obj = p.getJSONObject(key);
        }catch (Exception e){

        }
        if(obj == null)  obj = new JSONObject();
        return obj;
    }

    public static File getFile(JSONObject p, String key){
        File f = null;
        try{
           // A value of any other type fails the cast and gives null.
           f = (File)p.get(key);
        }catch (Exception e){

        }
        return f;
    }
    public static Uri getUri(JSONObject p, String key){
        Uri f = null;
        try{
            f = (Uri)p.get(key);
        }catch (Exception e){

        }
        return f;
    }
    public static JSONObject getJsonFromArray(JSONArray arr, int index){
        JSONObject obj = null;
        try{
            // An index out of range, a non-object element or a null arr all yield null.
            obj = arr.getJSONObject(index);
        }catch(Exception e){

        }
        return obj;
    }

    /**
     * Builds a new sorted array and leaves the input unchanged; the comparator receives raw
     * elements such as JSONObject or String, and Collections.sort is stable, so equal elements
     * keep their order.
     */
    public static JSONArray sort(JSONArray jsonArray, Comparator cmp){
        List jsonValues = new ArrayList(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonValues.add(jsonArray.opt(i));
        }

        Collections.sort(jsonValues, cmp);

        JSONArray sorted = new JSONArray();
        for (Object jsonValue : jsonValues) {
            sorted.put(jsonValue);
        }
        return sorted;
    }
}
