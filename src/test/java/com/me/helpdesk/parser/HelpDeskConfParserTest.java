/*
 * Loads the example conf through HelpDesks.load and checks what HelpDeskConfParser builds from it.
 * The checks cover the handler, DAO and settings classes the factory returns and the cached
 * HelpDesk that getHelpDesk hands back until the mediator signals changed settings. They also
 * cover the exception raised when a handler class cannot be loaded.
 */
package com.me.helpdesk.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.cmdb.MemoryCMDBDAO;
import com.me.helpdesk.HelpDesks;
import com.me.helpdesk.conf.HttpHelpDeskConnectionSettings;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.factory.handler.defaults.DefaultTicketHandler;
import com.me.helpdesk.factory.handler.defaults.MspDeskRequestHandler;
import com.me.helpdesk.factory.interfaces.HelpDeskFactory;
import com.me.helpdesk.interfaces.HelpDesk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class HelpDeskConfParserTest {

	@Test
	void loadsTheConfIntoAFactoryWithItsHandlers() throws Exception {
		HelpDeskFactory factory = HelpDesks.load("example/conf/mspdesk.xml").getHelpDeskFactory();
		assertTrue(factory.getRequestHandler() instanceof MspDeskRequestHandler);
		assertTrue(factory.getTicketHandler() instanceof DefaultTicketHandler);
		assertTrue(factory.getConsoleCMDBDAO() instanceof MemoryCMDBDAO);
		assertTrue(factory.getMediator().getHelpDeskConnectionSettings() instanceof HttpHelpDeskConnectionSettings);
		assertNull(factory.getCIHandler(), "a handler the conf leaves out is not built");
	}

	@Test
	void cachesTheHelpDeskUntilTheMediatorReportsChangedSettings() throws Exception {
		HelpDesk helpDesk = HelpDesks.load("example/conf/mspdesk.xml");
		// load leaves its result cached, so getHelpDesk returns the same instance.
		assertSame(helpDesk, HelpDeskConfParser.getHelpDesk());
		// After hdSettingsChanged, the next getHelpDesk builds a new instance instead of returning
		// the cached one.
		helpDesk.getHelpDeskFactory().getMediator().hdSettingsChanged();
		HelpDesk rebuilt = HelpDeskConfParser.getHelpDesk();
		assertNotNull(rebuilt);
		assertTrue(rebuilt != helpDesk);
	}

	@Test
	void aHandlerClassThatCannotBeBuiltFailsTheLoad() throws Exception {
		// Writes a copy of the example conf under target with the ticket handler class renamed to
		// one that does not exist. That class name is the only difference from a conf that loads.
		Path conf = Paths.get("target", "missing-handler.xml");
		Files.createDirectories(conf.getParent());
		Files.write(conf, new String(Files.readAllBytes(Paths.get("example/conf/mspdesk.xml")), "UTF-8")
				.replace("defaults.DefaultTicketHandler", "defaults.NoSuchTicketHandler").getBytes("UTF-8"));
		HelpDeskException e = assertThrows(HelpDeskException.class, () -> HelpDesks.load(conf.toString()));
		// The load wraps the failure in a HelpDeskException with a fixed message.
		assertEquals("Exception occured while creating the helpdesk instance", e.getMessage());
	}
}
