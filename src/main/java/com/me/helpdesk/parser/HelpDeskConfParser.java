/*
 * Builds one HelpDesk instance from an XML file and caches it statically, and a static initializer
 * sets up the "CMDB" file logger before any call. getHelpDesk reads the helpdesk NAME and CLASS,
 * the factory class, and one HandlerConf for each Handler value found under HANDLERS. It then asks
 * the MEDIATOR handler for connection settings and attaches them to every handler conf. Finally it
 * creates the HelpDesk class reflectively with a HelpDeskConf. getMap and getCMDBXmlFilePath are
 * helpers used only by that path.
 */
package com.me.helpdesk.parser;

import com.me.helpdesk.conf.CMDBDefaultFormatter;
import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.conf.HelpDeskConf;
import com.me.helpdesk.conf.HelpDeskConnectionSettings;
import com.me.helpdesk.conf.HelpDeskFactoryConf;
import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.handler.interfaces.Mediator;
import com.me.helpdesk.interfaces.HelpDesk;
import com.me.helpdesk.util.HelpDeskUtil;
import com.me.helpdesk.util.HelpDeskXmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HelpDeskConfParser implements HelpDeskConstants {

	private static HelpDesk helpDesk = null;
	private static Logger logger = Logger.getLogger("CMDB");

	static {
		HelpDeskConfParser.initLogging();
	}

	/**
	 * The directory is the logsDir property, or user.dir when that is unset, with "cmdb" appended;
	 * a separator is added only when the path lacks a trailing "/". For example, logsDir
	 * "/var/log" gives "/var/log/cmdb/cmdb%g.txt".
	 */
	private static void initLogging() {
		HelpDeskConfParser.logger.setUseParentHandlers(false);
		FileHandler fh = null;
		String logFileName = "";
		String logDir = "";
		try {
			if (System.getProperty("logsDir") != null) {
				logDir = new StringBuilder(System.getProperty("logsDir")).append((System.getProperty("logsDir").endsWith("/") ? "" : File.separator)).append("cmdb").toString();
			} else {
				logDir = new StringBuilder(System.getProperty("user.dir")).append((System.getProperty("user.dir").endsWith("/") ? "" : File.separator)).append("cmdb").toString();
			}
			if (!new File(logDir).exists()) {
				new File(logDir).mkdir();
			}
			logFileName = new StringBuilder(logDir).append(File.separator).append("cmdb%g.txt").toString();
			// Rotates through up to 20 files of about 10,000,000 bytes each and appends to
			// existing ones; %g is replaced by the generation number.
			fh = new FileHandler(logFileName, 10000000, 20, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// If the handler could not be created, the logger has no handlers and parent handlers are
		// off, so records are dropped.
		if (fh != null) {
			fh.setFormatter(new CMDBDefaultFormatter());
			HelpDeskConfParser.logger.addHandler(fh);
		}
		HelpDeskConfParser.logger.setLevel(Level.ALL);
		HelpDeskConfParser.logger.log(Level.FINE, "CMDB Welcomes you...");
	}

	/**
	 * The cache is dropped when the mediator reports changed settings, and the instance is then
	 * rebuilt from XML. A failure throws HelpDeskException and caches nothing, so the next call
	 * tries again.
	 */
	public static HelpDesk getHelpDesk() throws HelpDeskException {
		HelpDesk toReturn = null;
		if (HelpDeskConfParser.helpDesk != null && HelpDeskConfParser.helpDesk.getHelpDeskFactory().getMediator().isHDSettingsChanged()) {
			HelpDeskConfParser.helpDesk = null;
		}
		if (HelpDeskConfParser.helpDesk != null) {
			return HelpDeskConfParser.helpDesk;
		}
		// If no document element is returned, toReturn stays null, null is cached and returned,
		// and the next call tries the file again.
		Element helpDeskElement = HelpDeskXmlUtil.getDocumentElement(getCMDBXmlFilePath());
		try {
			if (helpDeskElement != null) {
				String helpDeskName = helpDeskElement.getAttribute("NAME");
				String helpDeskClass = helpDeskElement.getAttribute("CLASS");
				// Only the first HELPDESKCONF, FACTORY and HANDLERS elements are read. A missing
				// one ends in the generic catch, which throws HelpDeskException.
				Element helpDeskConfElement = (Element) helpDeskElement.getElementsByTagName("HELPDESKCONF").item(0);
				Element factoryElement = (Element) helpDeskConfElement.getElementsByTagName("FACTORY").item(0);
				String factoryClass = factoryElement.getAttribute("CLASS");

				Element handlersElement = (Element) factoryElement.getElementsByTagName("HANDLERS").item(0);

				// Each Handler value is matched to the first descendant element with the same tag
				// name; handlers with no element are simply left out of the map.
				Handler[] handlers = Handler.values();
				Map<Handler, HandlerConf> handlersMap = new HashMap<Handler, HandlerConf>(handlers.length);

				for (Handler handler : handlers) {
					HandlerConf handlerConf = null;
					Element handlerElement = (Element) handlersElement.getElementsByTagName(handler.toString()).item(0);
					if (handlerElement != null) {
						// handle standard attributes
						String handlerClass = handlerElement.getAttribute("CLASS");
						Map<String, String> policiesMap = null;
						Map<String, String> preferencesMap = null;
						// Policies and preferences stay null when their elements are absent.
						if (handlerElement.getElementsByTagName("POLICIES") != null && handlerElement.getElementsByTagName("POLICIES").getLength() > 0) {
							Element policiesElement = (Element) handlerElement.getElementsByTagName("POLICIES").item(0);
							policiesMap = HelpDeskConfParser.getMap(policiesElement, "POLICY");
						}
						if (handlerElement.getElementsByTagName("PREFERENCES") != null && handlerElement.getElementsByTagName("PREFERENCES").getLength() > 0) {
							Element preferencesElement = (Element) handlerElement.getElementsByTagName("PREFERENCES").item(0);
							preferencesMap = HelpDeskConfParser.getMap(preferencesElement, "PREFERENCE");
						}
						handlerConf = new HandlerConf(handlerClass, policiesMap, preferencesMap);
					}
					if (handlerConf != null) {
						handlersMap.put(handler, handlerConf);
					}
				}

				// Relies on a MEDIATOR entry that yields a Mediator; any failure here is wrapped
				// as HelpDeskException below.
				Mediator med = (Mediator) HelpDeskUtil.getHandler(handlersMap.get(Handler.MEDIATOR));
				HelpDeskConnectionSettings connectionSettings = med.getHelpDeskConnectionSettings();
				// add connection settings to corresponding handlers conf
				for (HandlerConf handlerConf : handlersMap.values()) {
					handlerConf.setAttribute("HD_CONNECTION_SETTINGS", connectionSettings);
				}

				// REQUESTHANDLER must be configured or this throws; it is handed the XMLCONVERTER
				// conf, which may be null.
				handlersMap.get(Handler.REQUESTHANDLER).setAttribute("XML_HANDLER_CONF", handlersMap.get(Handler.XMLCONVERTER));
				HelpDeskFactoryConf hdFactoryConf = new HelpDeskFactoryConf();
				hdFactoryConf.setHelpDeskFactoryClass(factoryClass);
				hdFactoryConf.setHandlersMap(handlersMap);
				HelpDeskConf hdConf = new HelpDeskConf(helpDeskName, connectionSettings, hdFactoryConf);
				toReturn = (HelpDesk) HelpDeskUtil.getInstance(helpDeskClass, HelpDeskConf.class, hdConf);
			}
		} catch (HelpDeskException e) {
			throw new HelpDeskException("Exception occured while creating the helpdesk instance", e);
		} catch (Exception e) {
			throw new HelpDeskException("Exception occured while creating the helpdesk instance", e);
		}
		HelpDeskConfParser.helpDesk = toReturn;
		return toReturn;
	}

	/**
	 * getElementsByTagName searches all descendants, not only direct children. Returns null when
	 * the element is null, the tag name fails validation, or nothing matches; a duplicate NAME
	 * keeps the last VALUE.
	 */
	private static Map<String, String> getMap(Element element, String tagName) {
		Map<String, String> toReturn = null;
		if (element != null && HelpDeskUtil.stringValidate(tagName)) {
			NodeList nodes = element.getElementsByTagName(tagName);
			if (nodes != null && nodes.getLength() > 0) {
				toReturn = new HashMap<String, String>(nodes.getLength());
				for (int i = 0; i < nodes.getLength(); i++) {
					Element ele = (Element) nodes.item(i);
					toReturn.put(ele.getAttribute("NAME"), ele.getAttribute("VALUE"));
				}
			}
		}
		return toReturn;
	}

	/**
	 * Joins user.dir, a separator and the cmdb.xml.path property; a blank user.dir yields an empty
	 * path. The result is logged at INFO.
	 */
	private static String getCMDBXmlFilePath() {
		String cmdbXmlPath = "";
		String home = System.getProperty("user.dir");
		if (home != null && !home.trim().equals("")) {
			cmdbXmlPath = new StringBuilder(home).append(File.separator).append(System.getProperty("cmdb.xml.path")).toString();
		}
		logger.log(Level.INFO, "cmdbXmlPath:" + cmdbXmlPath);
		return cmdbXmlPath;
	}
}
