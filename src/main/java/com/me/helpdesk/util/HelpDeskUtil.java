package com.me.helpdesk.util;

import com.me.helpdesk.conf.HandlerConf;
import com.me.helpdesk.exception.HelpDeskHandlerException;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.NodeList;

/**
 * Builds the classes named in the conf, and small checks shared by the parsers.
 */
public class HelpDeskUtil {

	private HelpDeskUtil() {
	}

	/**
	 * @return true only for text that is not null and not blank
	 */
	public static boolean stringValidate(String str) {
		return str != null && !str.trim().isEmpty();
	}

	/**
	 * @return true when the list holds at least one node
	 */
	public static boolean elementValidate(NodeList list) {
		return list != null && list.getLength() > 0;
	}

	/**
	 * Builds a handler that takes no factory, such as the mediator or the DAO, through its
	 * (HandlerConf) constructor.
	 * @return null when the conf leaves the handler out
	 */
	public static Object getHandler(HandlerConf conf) throws HelpDeskHandlerException {
		if (conf == null || !stringValidate(conf.getHandlerClass())) {
			return null;
		}
		return getInstance(conf.getHandlerClass(), new Class<?>[] { HandlerConf.class }, new Object[] { conf });
	}

	/**
	 * Builds a handler through its (HandlerConf, HelpDeskFactory) constructor.
	 * @return null when the conf leaves the handler out
	 */
	public static Object getHandler(HandlerConf conf, HelpDeskFactory factory) throws HelpDeskHandlerException {
		if (conf == null || !stringValidate(conf.getHandlerClass())) {
			return null;
		}
		return getInstance(conf.getHandlerClass(), new Class<?>[] { HandlerConf.class, HelpDeskFactory.class }, new Object[] { conf, factory });
	}

	/**
	 * Builds className through its public constructor taking one argument of paramType.
	 */
	public static Object getInstance(String className, Class<?> paramType, Object arg) throws HelpDeskHandlerException {
		return getInstance(className, new Class<?>[] { paramType }, new Object[] { arg });
	}

	private static Object getInstance(String className, Class<?>[] paramTypes, Object[] args) throws HelpDeskHandlerException {
		try {
			return Class.forName(className.trim()).getConstructor(paramTypes).newInstance(args);
		} catch (InvocationTargetException e) {
			throw new HelpDeskHandlerException("Unable to create " + className, e.getCause());
		} catch (Exception e) {
			throw new HelpDeskHandlerException("Unable to create " + className, e);
		}
	}
}
