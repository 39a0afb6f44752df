/*
 * Holds one article download's shared state: HTTP client, request, response and entity, the
 * archive extension, the size in kilobytes and whether the connection still counts as good.
 */
package nl.ralrovia.android;

import android.content.SharedPreferences;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ArchiveTarget {
	HttpClient client;
	HttpGet request;	
	String extension;
	HttpResponse response;
	HttpEntity entity;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	int contentLengthKb=0;
	boolean connected=true;

	public ArchiveTarget(String extension){
	this.extension=extension;
	}
}
