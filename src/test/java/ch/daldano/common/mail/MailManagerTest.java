/*
 * Sends mail through MailManager to a GreenMail SMTP server on a free port. The port is written
 * into the configuration from mailTest.properties before the manager is built. One message is
 * checked for subject, recipient and accented body; then the server's password for the sender
 * changes, and a second send must throw MailException without delivering anything. The server is
 * stopped in finally.
 */
package ch.daldano.common.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.daldano.common.service.Registry;
import ch.daldano.common.service.WebRegistry;
import ch.daldano.common.utils.ConfigurationManager;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailManagerTest {

    @Test
    public void sendMailThroughConfiguredServer() throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        try {
            GreenMailUser user = greenMail.setUser("sender@localhost", "sender", "secret");
            ConfigurationManager config = new ConfigurationManager("mailTest.properties");
            // The port is known only after start, so it overrides the file's value before
            // MailManager.getService is called.
            config.getConfiguration().setProperty("mailServer.port", String.valueOf(greenMail.getSmtp().getPort()));
            Registry registry = new WebRegistry(null);
            // Stored at session scope here, where the other tests use application scope.
            registry.storeService("ConfigurationManager", Registry.Scope.SESSION, config);
            MailManager mailManager = MailManager.getService(registry);

            Mail mail = new Mail("sender@localhost", "Hi", "Bonjour Danièle, Émile €", Arrays.asList("bob@localhost"));
            mailManager.sendMail(mail);
            MimeMessage[] received = greenMail.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("Hi", received[0].getSubject());
            assertEquals("bob@localhost", received[0].getAllRecipients()[0].toString());
            // accents come as written
            assertEquals("Bonjour Danièle, Émile €", received[0].getContent());

            // the configured password is really sent: once the server's differs, it refuses it
            user.setPassword("changed");
            try {
                mailManager.sendMail(mail);
                fail("a wrong password must be refused");
            } catch (MailException e) {
                // Still one message: the refused send delivered nothing.
                assertEquals(1, greenMail.getReceivedMessages().length);
            }
        } finally {
            greenMail.stop();
        }
    }
}
