package com.nortebex.jdbc.jdbc43.utilities;

import com.nortebex.dsi.core.interfaces.IConnection;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Utilities for handling quoting.
 *
 *       @internal_specialuse auto_generated
 */
public final class QuotingUtilities {

    /**
     * Disable constructor for this final utility class.
     */
    private QuotingUtilities() {}

    /**
     * Returns the given identifier in the form of a delimited identifier for the data source.
     * An identifier that is already delimited and valid is returned delimited; a simple
     * identifier is returned undelimited unless quoting is always requested.
     *
     * @param i_identifier
     *        The identifier that is to be returned in the form of a delimited identifier.
     * @param i_alwaysQuote
     *        Specifies whether the resulting identifier should be delimited, even if it
     *        would be a valid undelimited identifier.
     * @param i_connection
     *        The connection to the data source.
     * @return
     *        The identifier, delimited unless it is a simple identifier that needs no quoting.
     */
    static public String enquoteIdentifier(
        final String i_identifier,
        final boolean i_alwaysQuote,
        final IConnection i_connection ) throws SQLException {

        // A null identifier raises NullPointerException rather than SQLException, before any
        // connection property is read.
        if( null == i_identifier ) {
            throw new NullPointerException("'identifier' was null.");
        }

        final String quoteString;
        final String specialCharacters;
        final int maxCatalogNameLength;

        // Connection property ids: identifier quote string, special characters, max catalog name length.
        try {
            quoteString =
                i_connection.getProperty( 58 ).getString();
            specialCharacters =
                i_connection.getProperty( 102 ).getString();
            maxCatalogNameLength =
                i_connection.getProperty( 76 ).getInt();
            assert maxCatalogNameLength >= 0;
        } catch (Exception e) {
            // Any failure reading the properties is wrapped as an unchecked exception, not
            // reported as SQLException.
            throw new RuntimeException( e );
        }

        // A single space as quote string means quoting is not supported.
        if( " ".equals( quoteString ) ) {
            throw new SQLFeatureNotSupportedException(
                          "Delimited identifiers are not supported." );
        }

        final String unquotedIdentifier;
        final boolean alreadyQuoted;

        // Only a quote at both ends counts as delimited. With quote string " the input "abc" gives
        // abc, while "abc keeps its quote and then fails the quote check below.
        if( i_identifier.startsWith( quoteString ) && i_identifier.endsWith( quoteString ) ) {
            alreadyQuoted = true;
            // A lone quote string, such as one " character, both starts and ends the input; it
            // becomes empty here and is rejected below.
            if( i_identifier.length() == quoteString.length() ) {
                 unquotedIdentifier = "";
            } else {
                unquotedIdentifier =
                    i_identifier.substring( quoteString.length(),
                                            i_identifier.length() - quoteString.length() );
            }
        } else {
            alreadyQuoted = false;
            unquotedIdentifier = i_identifier;
        }

        if( unquotedIdentifier.isEmpty() ) {
            throw new SQLException("'identifier' was empty.");
        }

        // A maximum length of 0 means no limit. With a limit of 5, the input abcdef is rejected.
        if( 0 != maxCatalogNameLength &&
            unquotedIdentifier.length() > maxCatalogNameLength ) {
            throw new SQLException("'identifier' was too long.");
        }

        // An embedded quote cannot be written inside the delimiters here, so it is rejected rather
        // than doubled.
        final boolean containsQuote = ( -1 != unquotedIdentifier.indexOf( quoteString ) );
        if( containsQuote ) {
            throw new SQLException("'identifier' contained a quote character.");
        }

        if( -1 != unquotedIdentifier.indexOf( '\0' ) ) {
            throw new SQLException("'identifier' contained null character.");
        }

        // Input that arrived delimited stays delimited even if it would be simple, so its case and
        // meaning are kept.
        final boolean needsQuoting =
            alreadyQuoted ||
            i_alwaysQuote ||
            !isSimpleIdentifier( unquotedIdentifier,
                                 " ".equals( quoteString ) ? null : quoteString,
                                 specialCharacters,
                                 maxCatalogNameLength );
        if( !needsQuoting ) {
            return unquotedIdentifier;
        }

        // Example: quote string " with input Order Date gives "Order Date", since the space makes
        // it not simple.
        return quoteString + unquotedIdentifier + quoteString;
    }

    /**
     * Returns whether the given identifier is a valid simple undelimited identifier.
     *
     * @param i_identifier
     *        The identifier that is to be checked.
     * @param i_connection
     *        The connection to the data source.
     * @return
     *        Whether the given identifier is a simple undelimited identifier.
     */
    static public boolean isSimpleIdentifier( final String i_identifier,
                                              final IConnection i_connection )
    {
        final String quoteString;
        final String specialCharacters;
        final int maxCatalogNameLength;

        try {
            quoteString =
                i_connection.getProperty( 58 ).getString();
            specialCharacters =
                i_connection.getProperty( 102 ).getString();
            maxCatalogNameLength =
                i_connection.getProperty( 76 ).getInt();
            assert maxCatalogNameLength >= 0;
        } catch( Exception e ) {
            throw new RuntimeException( e );
        }

        // Unlike enquoteIdentifier, this does not reject a space quote string; it passes null so
        // no quote check is done.
        return isSimpleIdentifier( i_identifier,
                                   " ".equals( quoteString ) ? null : quoteString,
                                   specialCharacters,
                                   maxCatalogNameLength );
    }


    /**
     * Returns whether the given character is a letter (a-z or A-Z).
     *
     * @param c
     *        The character to check.
     * @return
     *        Whether the given character is a letter.
     */
    static private boolean isLetter( final char c )
    {
        // Only ASCII letters count; accented or other Unicode letters make an identifier not
        // simple.
        return c >= 'a' && c <= 'z' ||
               c >= 'A' && c <= 'Z';
    }

    /**
     * Returns whether the given character is a digit (0-9).
     *
     * @param c
     *        The character to check.
     * @return
     *        Whether the given character is a digit.
     */
    static private boolean isDigit( final char c )
    {
        return c >= '0' && c <= '9';
    }

    /**
     * Returns whether the given character is a letter or digit.
     *
     * @param c
     *        The character to check.
     * @return
     *        Whether the given character is a letter or digit.
     */
    static private boolean isAlphanumeric( final char c )
    {
        return isLetter( c ) || isDigit( c );
    }

    /**
     * Returns whether the given identifier is a valid simple undelimited identifier.
     *
     * @param i_identifier
     *        The identifier that is to be checked.
     * @param i_catalogNameMaxLength
     *        The maximum catalog name length of the database.
     * @param i_quoteString
     *        The identifier quote string of the database.
     * @param i_specialCharacters
     *        The special characters allowed in an undelimited identifier
     *        for the database, in addition to letters and digits.
     * @return
     *        Whether the given identifier is a simple undelimited identifier.
     */
    static private boolean isSimpleIdentifier( final String i_identifier,
                                               final String i_quoteString,
                                               final String i_specialCharacters,
                                               final int i_catalogNameMaxLength )
    {
        // A null identifier raises NullPointerException in both public entry points.
        if( null == i_identifier ) {
            throw new NullPointerException("'identifier' was null.");
        }

        // The empty check comes before charAt(0), so an empty string returns false instead of
        // throwing. The first character must be a letter, so 1abc is not simple.
        if( ( 0 != i_catalogNameMaxLength &&
              i_identifier.length() > i_catalogNameMaxLength ) ||
            ( null != i_quoteString &&
              -1 != i_identifier.indexOf( i_quoteString ) ) ||
            i_identifier.isEmpty() ||
            !isLetter( i_identifier.charAt( 0 ) ) ) {
            return false;
        }

        // Starts at 1 because the first character was checked above. After it, letters, digits,
        // underscore and the connection's special characters are allowed, so a_1 is simple and a-b
        // is not unless '-' is special.
        for( int i = 1; i < i_identifier.length(); ++i ) {
            final char c = i_identifier.charAt( i );
            if( !isAlphanumeric( c ) &&
                c != '_' &&
                -1 == i_specialCharacters.indexOf( c ) ) {
                return false;
            }
        }

        return true;
    }
}
