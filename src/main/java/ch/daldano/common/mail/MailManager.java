/*
 * Sends plain-text mail through a server whose protocol, host, port, user and password are read
 * once from configuration when the single application-scoped instance is built. Each send builds a
 * session from those settings, composes one message addressed to every recipient as TO, connects
 * with the stored user and password and sends it. Messaging failures are logged and rethrown as
 * MailException, and the transport is closed whether or not sending succeeded.
 */
package ch.daldano.common.mail;

import ch.daldano.common.exceptions.CommonBusinessException;
import ch.daldano.common.exceptions.ExceptionFactory;
import ch.daldano.common.service.Registry;
import ch.daldano.common.utils.ConfigurationManager;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailManager
{
	private static final Logger logger = Logger.getLogger(MailManager.class);

	public static final String SERVICE_APPLICATION_CONTEXT_KEY = "MailManager";
	
	private ConfigurationManager configurationManager;
	
	private String mailServerProtocol;
	private String mailServerHost;
	private String mailServerPort;
	private String mailServerUser;
	private String mailServerPassword;
	
   /**
     * Returns an instance of the Service
     */
    public static synchronized MailManager getService (Registry serviceManager) throws CommonBusinessException
    {
        // Synchronized check-then-create: the first call builds the manager and stores it with
        // application scope, later calls return the stored one, so configuration changes after
        // that are not picked up.
        MailManager service = (MailManager)serviceManager.getService (SERVICE_APPLICATION_CONTEXT_KEY);
        if (service==null) {
        	service = new MailManager (serviceManager);
        	serviceManager.storeService (SERVICE_APPLICATION_CONTEXT_KEY, Registry.Scope.APPLICATION, service);
        	logger.info ("Created service " + SERVICE_APPLICATION_CONTEXT_KEY);
        }
        return service;
    }

    MailManager (Registry serviceManager) throws CommonBusinessException {
        // sendMail needs protocol, host, port and user to be configured, since Properties rejects
        // null values.
        configurationManager = ConfigurationManager.getService(serviceManager);
        
        mailServerProtocol = configurationManager.getCfgProperty ("mailServer.protocol");
        mailServerHost = configurationManager.getCfgProperty ("mailServer.host");
        mailServerPort = configurationManager.getCfgProperty ("mailServer.port");
        mailServerUser = configurationManager.getCfgProperty ("mailServer.user");
        mailServerPassword = configurationManager.getCfgProperty ("mailServer.password");
    }
    
    public void sendMail(Mail mail) throws CommonBusinessException {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", mailServerProtocol);
        props.setProperty("mail.host", mailServerHost);
        // The port key carries the protocol, e.g. protocol smtp gives mail.smtp.port; the password
        // is not put in the properties but passed to connect.
        props.setProperty("mail." + mailServerProtocol + ".port", mailServerPort);
        props.setProperty("mail.user", mailServerUser);

        // A session of its own for each mail, so the settings of this instance are the ones used.
        Session mailSession = Session.getInstance(props, null);
        Transport transport = null;
        try {
            transport = mailSession.getTransport();
            MimeMessage message = new MimeMessage(mailSession);
            message.setFrom(mail.getSenderAddress());
            message.setSubject(mail.getSubject());
            // The body is always sent as text/plain in UTF-8. Every recipient is put in TO.
            message.setContent (mail.getContent(), "text/plain; charset=UTF-8");
            for (InternetAddress recpient : mail.getRecipientAddressList()) {
            	message.addRecipient(Message.RecipientType.TO, recpient);
            }
            transport.connect(mailServerUser, mailServerPassword);
            transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
            transport.close();
        } catch (NoSuchProviderException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (MailException.class, e.getMessage(), e);
        } catch (AddressException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (MailException.class, e.getMessage(), e);
        } catch (MessagingException e) {
            logger.error (e, e);
            throw ExceptionFactory.getException (MailException.class, e.getMessage(), e);
        } finally {
            // Closes the transport even when sending failed; errors from closing are ignored so
            // they cannot replace the exception already being thrown.
            try {
            	if (transport != null) {
            		transport.close();
            	}
            } catch (MessagingException e) {
            }
        }
    }
}
