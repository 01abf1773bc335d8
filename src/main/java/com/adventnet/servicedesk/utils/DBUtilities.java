/*
 * Runs SQL against the store over JDBC. Every call opens its own connection through getConnection
 * and closes it when done. query returns all rows as arrays, queryValue takes the first cell of
 * that, and execute runs writes and returns a generated key; all three bind parameters through
 * prepare. getConnection is synchronized and applies schema.sql once per database URL.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the connection to the store (system property backend.db). schema.sql is applied on the
 * first connect; each call opens and closes its own connection.
 */
public class DBUtilities {
	private static final DBUtilities INSTANCE = new DBUtilities();
	/**
	 * The URL the schema was last applied to, so a changed backend.db property makes the next
	 * connect apply the schema again.
	 */
	private static String schemaAppliedTo = null;

	public static DBUtilities getInstance() {
		return INSTANCE;
	}

	private static synchronized Connection getConnection() throws Exception {
		String url = System.getProperty("backend.db", "jdbc:h2:./data/backend");
		Connection connection = DriverManager.getConnection(url);
		if (!url.equals(schemaAppliedTo)) {
			try (InputStream in = DBUtilities.class.getResourceAsStream("/schema.sql"); Statement st = connection.createStatement()) {
				// Statements are split at every semicolon, so no statement in schema.sql may
				// contain one inside a literal or body.
				for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!sql.isBlank()) {
						st.execute(sql);
					}
				}
			}
			// Recorded only after every statement has run, so a schema that fails is tried again
			// on the next connect.
			schemaAppliedTo = url;
		}
		return connection;
	}

	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
		return queryValue("SELECT " + columnName + " FROM " + tableName + " WHERE " + criteria.toSQL(), criteria.getValues().toArray());
	}

	/** Every row of the result, each as its column values. */
	public List<Object[]> query(String sql, Object... params) throws Exception {
		try (Connection connection = getConnection(); PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
			List<Object[]> rows = new ArrayList<>();
			int count = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++) {
					// JDBC columns count from 1, the array from 0.
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/** The first column of the first row, or null. */
	public Object queryValue(String sql, Object... params) throws Exception {
		List<Object[]> rows = query(sql, params);
		// Null both when there is no row and when the first cell is SQL NULL.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	/** Runs an INSERT, UPDATE or MERGE and returns the generated id, if any. */
	public Long execute(String sql, Object... params) throws Exception {
		try (Connection connection = getConnection(); PreparedStatement ps = prepare(connection, sql, params)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				// Null for statements that generate no key, such as an UPDATE, or when the key is
				// not numeric.
				return keys.next() && keys.getObject(1) instanceof Number ? keys.getLong(1) : null;
			}
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws Exception {
		// Every statement asks for generated keys, so prepare serves both query and execute.
		PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}
}
