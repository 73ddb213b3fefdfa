/*
 * Keeps every part of the mail as a plain string and parses the addresses only when asked. A
 * malformed address therefore surfaces as an AddressException from a getter, not at construction.
 */
package ch.daldano.common.mail;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * A plain text mail: sender, subject, content and recipients' addresses.
 */
public class Mail {

    private String sender;
    private String subject;
    private String content;
    private List<String> recipients;

    public Mail(String sender, String subject, String content, List<String> recipients) {
        this.sender = sender;
        this.subject = subject;
        this.content = content;
        this.recipients = recipients;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public InternetAddress getSenderAddress() throws AddressException {
        return new InternetAddress(sender);
    }

    /**
     * Parses the recipients in list order and stops at the first malformed one. An empty list
     * gives an empty result; a null list throws NullPointerException.
     */
    public List<InternetAddress> getRecipientAddressList() throws AddressException {
        List<InternetAddress> addresses = new ArrayList<InternetAddress>();
        for (String recipient : recipients) {
            addresses.add(new InternetAddress(recipient));
        }
        return addresses;
    }
}
