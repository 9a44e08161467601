/*
 * Lazily created singleton holding the service connections by input type, plus three
 * insertion-ordered maps from widget to its NFC, GPS or QR action handler. For each map, add keeps
 * the first handler registered for a widget, replace changes only an existing entry, and remove
 * drops the entry. stopAll sends STOP to each of the three action types and then discards the
 * connections and all handlers.
 */
package com.obrolio.services;

import com.obrolio.actions.ActionHandler.InputType;
import com.obrolio.android.service.api.InputServiceConnection;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceRegistry {

	private static ServiceRegistry instance = null;
	
	/**
	 * Null until setConnections runs, and null again after stopAll.
	 */
	private Map<InputType, InputServiceConnection> connections = null;
	/**
	 * p holds NFC handlers, o holds GPS handlers and q holds QR handlers; LinkedHashMap keeps them
	 * in registration order.
	 */
	private LinkedHashMap<GnWidgetDataChanges, NfcActions> pHandlers = new LinkedHashMap<GnWidgetDataChanges, NfcActions>();
	private LinkedHashMap<GnWidgetDataChanges, GpsActions> oHandlers = new LinkedHashMap<GnWidgetDataChanges, GpsActions>();
	private LinkedHashMap<GnWidgetDataChanges, QrActions> qHandlers = new LinkedHashMap<GnWidgetDataChanges, QrActions>();
	
	/**
	 * Creates the single instance on first use; later calls return that same object until the
	 * process ends.
	 */
	public static ServiceRegistry getInstance() {		
		if (instance == null) {
			instance = new ServiceRegistry();			
		}
		
		return instance;
	}

	public Map<InputType, InputServiceConnection> getConnections() {
		return connections;
	}
	
	public void setConnections(Map<InputType, InputServiceConnection> connections) {
		this.connections = connections;
	}
	
	/**
	 * Returns the live map, so changes made by callers affect the registry; after stopAll, maps
	 * obtained earlier are no longer the ones in use.
	 */
	public LinkedHashMap<GnWidgetDataChanges, NfcActions> getNfcHandlers() {
		return pHandlers;
	}
	
	public LinkedHashMap<GnWidgetDataChanges, GpsActions> getGpsHandlers() {
		return oHandlers;
	}
	
	public LinkedHashMap<GnWidgetDataChanges, QrActions> getQrHandlers() {
		return qHandlers;
	}
	
	// add handler (if not present, otherwise do nothing)
	public void addOHandler(GnWidgetDataChanges widget, GpsActions handler) {
		if (!oHandlers.containsKey(widget)) {
			oHandlers.put(widget, handler);
		}
	}

	// remove handler (if present, otherwise do nothing)
	public void removeOHandler(GnWidgetDataChanges widget) {
		if (oHandlers.containsKey(widget)) {
			oHandlers.remove(widget);
		}
	}

	// replace handler (if present, otherwise do nothing)
	public void replaceOHandler(GnWidgetDataChanges widget, GpsActions handler) {
		if (oHandlers.containsKey(widget)) {
			oHandlers.put(widget, handler);
		}
	}
	
	// add handler (if not present, otherwise do nothing)
	public void addPHandler(GnWidgetDataChanges widget, NfcActions handler) {
		if (!pHandlers.containsKey(widget)) {
			pHandlers.put(widget, handler);
		}
	}

	// remove handler (if present, otherwise do nothing)
	public void removePHandler(GnWidgetDataChanges widget) {
		if (pHandlers.containsKey(widget)) {
			pHandlers.remove(widget);
		}
	}

	// replace handler (if present, otherwise do nothing)
	public void replacePHandler(GnWidgetDataChanges widget, NfcActions handler) {
		if (pHandlers.containsKey(widget)) {
			pHandlers.put(widget, handler);
		}
	}
	
	// add handler (if not present, otherwise do nothing)
	public void addQHandler(GnWidgetDataChanges widget, QrActions handler) {
		if (!qHandlers.containsKey(widget)) {
			qHandlers.put(widget, handler);
		}
	}

	// remove handler (if present, otherwise do nothing)
	public void removeQHandler(GnWidgetDataChanges widget) {
		if (qHandlers.containsKey(widget)) {
			qHandlers.remove(widget);
		}
	}

	// replace handler (if present, otherwise do nothing)
	public void replaceQHandler(GnWidgetDataChanges widget, QrActions handler) {
		if (qHandlers.containsKey(widget)) {
			qHandlers.put(widget, handler);
		}
	}
	
	/**
	 * Each remove does nothing when the widget is absent, so a widget registered for only some of
	 * the services can be passed.
	 */
	public void removeAllHandlers(GnWidgetDataChanges widget) {
		removeOHandler(widget);
		removePHandler(widget);
		removeQHandler(widget);
	}
	
	public void stopAll() {
		// Each STOP is sent with null for every other argument.
		GpsActions.perform(null, null, null, GpsActions.GpsAction.STOP, null);
		NfcActions.perform(null, null, null, NfcActions.NfcAction.STOP, null);
		QrActions.perform(null, null, null, QrActions.QrAction.STOP, null);
		
		connections = null;
		// New empty maps are assigned instead of clearing the old ones, so references handed out
		// earlier keep their old entries.
		pHandlers = new LinkedHashMap<GnWidgetDataChanges, NfcActions>();
		oHandlers = new LinkedHashMap<GnWidgetDataChanges, GpsActions>();						
		qHandlers = new LinkedHashMap<GnWidgetDataChanges, QrActions>();
	}
}
