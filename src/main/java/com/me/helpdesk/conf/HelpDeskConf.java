package com.me.helpdesk.conf;

/**
 * One help desk read from the conf XML: its name, connection settings and factory conf.
 */
public class HelpDeskConf {

	private String helpDeskName;
	private HelpDeskConnectionSettings connectionSettings;
	private HelpDeskFactoryConf hdFactoryConf;

	public HelpDeskConf(String helpDeskName, HelpDeskConnectionSettings connectionSettings, HelpDeskFactoryConf hdFactoryConf) {
		this.helpDeskName = helpDeskName;
		this.connectionSettings = connectionSettings;
		this.hdFactoryConf = hdFactoryConf;
	}

	public String getHelpDeskName() {
		return helpDeskName;
	}

	public HelpDeskConnectionSettings getConnectionSettings() {
		return connectionSettings;
	}

	public HelpDeskFactoryConf getHelpDeskFactoryConf() {
		return hdFactoryConf;
	}
}
