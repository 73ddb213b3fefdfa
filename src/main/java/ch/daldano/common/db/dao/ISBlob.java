package ch.daldano.common.db.dao;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Builds a Blob holding the content of an InputStream, to be bound in a statement.
 */
public class ISBlob {

    public static Blob create(InputStream inputStream) throws SQLException {
        try {
            return new SerialBlob(inputStream.readAllBytes());
        } catch (IOException e) {
            throw new SQLException("Cannot read the stream to store", e);
        }
    }
}
