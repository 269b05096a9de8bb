/*
 * Application object that, in onCreate, registers itself as the shared LunaApplication.instance
 * and then builds its event dispatcher. The static getters read that instance and a static
 * current-activity slot that setCurrentActivity sets.
 */
package com.apple.atve.amazon.appletv;

import android.app.Activity;
import android.content.Context;

import app.amazon.audio.AmazonDeeplinkRenderer;

import app.core.LunaApplication;

import logging.Logger;

public class App extends LunaApplication
{
	public enum AppState
	{
		STATE_UNINITIALISED,
		STATE_UPDATING_APP,
		STATE_RUNNING,
		STATE_ERROR,
		STATE_TERMINATING
	}
	
	@Override
	public void onCreate()
	{
		Logger.info("Lifecycle", "App - onCreate");
		super.onCreate();
		LunaApplication.instance = this;
		// This must follow the instance assignment, because getAppContext reads the instance
		// through getApp.
		eventDispatcher = new AmazonDeeplinkRenderer(getAppContext());
	}
	
	//
	// Static Methods
	//
	public static Context getAppContext()
	{
		return getApp().getApplicationContext();
	}
	
	public static App getApp()
	{
		return (App) instance;
	}
	
	public static Activity getCurrentActivity()
	{
		return currentActivity;
	}
	
	public void setCurrentActivity(Activity activity)
	{
		currentActivity = activity;
	}
	
	//
	// Data
	//
	public AppState state = AppState.STATE_UNINITIALISED;
	
	private static Activity currentActivity;
}
