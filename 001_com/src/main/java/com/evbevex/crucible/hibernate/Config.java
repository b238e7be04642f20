/*
 * Builds the Hibernate configuration for the embedded HSQLDB store, and makes sure the database on
 * disk exists and is at the required schema version before returning it. configDB is the entry
 * point; with no properties it uses the defaults from getConfigProperties. If the database
 * directory is missing, it creates the schema through getConfig and createDB on a raw JDBC
 * connection, and deletes the directory again if creation fails. Otherwise checkUpVersion runs
 * sql/upgrade_N.sql scripts until getDBVersion reaches the required version, first switching a
 * database found with a crucible.data file to memory tables and zipping a backup. Every raw
 * connection here is finished by close or another SHUTDOWN before Hibernate is configured for the
 * caller.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.VariableSubstituter;
import com.evbevex.fisheye.util.Zipper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

/**
 * Utilities for configuring the db layer
 */
public class Config {
    /**
     * Set up the database with the default settings
     */
    public static Configuration configDB() throws CruDBException {
        // Passing null makes configDB fall back to the defaults from getConfigProperties.
        return configDB(null);
    }

    /**
     * Set up hibernate and the database with the given settings
     */
    public static Configuration configDB(Properties feprops) throws CruDBException {
        // Any Exception from creation, upgrade or configuration is wrapped in CruDBException, so
        // callers handle a single exception type.
        try {
            if (feprops == null)
                feprops = getConfigProperties();
            String dbPath = feprops.getProperty("dbPath");
            File dbDir = new File(dbPath);
            // A missing dbPath directory means there is no database yet, so the directory is
            // created and the schema is built fresh; an existing directory goes through the
            // version check instead.
            if (!dbDir.exists()) {
                if (!dbDir.mkdirs())
                    throw new IOException("Can't create default database");

                //create some fresh data.
                boolean created = false;
                // created becomes true only after createDB and close both succeed, so any failure
                // deletes the half-built directory tree and the next start attempts creation
                // again; the exception still reaches the outer catch.
                try {
                    Configuration cfg = getConfig(feprops);
                    // A plain JDBC connection runs the generated DDL directly; autocommit is off
                    // on it, so createDB must commit.
                    Connection conn = getConnection(cfg);
                    try {
                        createDB(cfg, conn);
                    } finally {
                        // close issues SHUTDOWN, then commits and closes, so the embedded database
                        // is stopped even when createDB threw.
                        close(conn);
                    }
                    created = true;
                } finally {
                    if (!created) IOHelper.recursiveDelete(dbDir, Integer.MAX_VALUE);
                }
            } else {
                //need to check the version and upgrade if necessary
                checkUpVersion(feprops, DbVersion.DATABASE_VERSION);
            }
            // A fresh Configuration is built for the caller in both branches; the one used during
            // creation is dropped together with its connection.
            return getConfig(feprops);
        } catch (Exception e) {
            throw new CruDBException(e);
        }
    }

    /**
     * Registers every mapping resource and copies the connection, dialect and c3p0 pool settings
     * from feprops into Hibernate's property names, so feprops must carry the jdbc* and c3p0.*
     * keys that getConfigProperties defines.
     */
    private static Configuration getConfig(Properties feprops) {
        Configuration cfg = new Configuration();
        cfg.addResource("com/evbevex/crucible/model/CrucibleUser.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/Project.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/ReviewPermaId.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/Review.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/ReviewParticipant.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/LogItem.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/StateChangeLog.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/CrucibleRevision.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/FileRevisionExtraInfo.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/Comment.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/RevisionComment.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/CustomField.hbm.xml");
        cfg.addResource("com/evbevex/crucible/upload/UploadItem.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/Patch.hbm.xml");

        // Permission scheme
        cfg.addResource("com/evbevex/crucible/model/PermissionScheme.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/principalAssociations/Anonymous.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/principalAssociations/AllUser.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/principalAssociations/User.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/principalAssociations/Group.hbm.xml");
        cfg.addResource("com/evbevex/crucible/model/principalAssociations/Role.hbm.xml");

        //Configuration table
        cfg.addResource("com/evbevex/crucible/hibernate/DbVersion.hbm.xml");

        // Metrics Config
        cfg.addResource("com/evbevex/crucible/configuration/metrics/MetricsConfigDef.hbm.xml");

        cfg.addResource("com/evbevex/crucible/notification/NotificationStore.hbm.xml");
        cfg.addResource("com/evbevex/crucible/notification/Recipient.hbm.xml");

        cfg.addResource("com/evbevex/crucible/fisheye/CrucibleReindexMessage.hbm.xml");

        // Autocommit is off, so work only reaches the database when a transaction is committed, as
        // HibernateUtil.commitTransaction does.
        cfg.setProperty("hibernate.show_sql", "false");
        cfg.setProperty("hibernate.connection.autocommit", "false");
        cfg.setProperty("hibernate.connection.driver_class", feprops.getProperty("jdbcDriverClass"));
        cfg.setProperty("hibernate.connection.url", feprops.getProperty("jdbcUrl"));
        cfg.setProperty("hibernate.connection.username", feprops.getProperty("jdbcUsername"));
        cfg.setProperty("hibernate.connection.password", feprops.getProperty("jdbcPassword"));
        cfg.setProperty("hibernate.dialect", feprops.getProperty("jdbcDialect"));
        // With the defaults from getConfigProperties the pool holds 5 to 20 connections, drops
        // idle ones after 1800 seconds and caches 50 statements.
        cfg.setProperty("hibernate.c3p0.min_size", feprops.getProperty("c3p0.min_size"));
        cfg.setProperty("hibernate.c3p0.max_size", feprops.getProperty("c3p0.max_size"));
        cfg.setProperty("hibernate.c3p0.timeout", feprops.getProperty("c3p0.timeout"));
        cfg.setProperty("hibernate.c3p0.max_statements", feprops.getProperty("c3p0.max_statements"));
        cfg.setProperty("hibernate.bytecode.use_reflection_optimizer", "true");
        return cfg;
    }

    /**
     * Default settings for the embedded HSQLDB file database kept under the instance directory.
     */
    public static Properties getConfigProperties() {
        Properties feprops = new Properties();
        // fisheye.home and fisheye.inst are set first so the ${fisheye.inst} references in the
        // later templates can resolve against them; for an instance directory /opt/inst, dbPath
        // becomes /opt/inst/var/data/crudb.
        feprops.setProperty("fisheye.home", AppConfig.getAppHome().getAbsolutePath());
        feprops.setProperty("fisheye.inst", AppConfig.getInstanceDir().getAbsolutePath());
        feprops.setProperty("dbPath", VariableSubstituter.substituteRefs("${fisheye.inst}/var/data/crudb", feprops));
        feprops.setProperty("jdbcUrl", VariableSubstituter.substituteRefs("jdbc:hsqldb:file:${fisheye.inst}/var/data/crudb/crucible", feprops));
        feprops.setProperty("jdbcDriverClass", "org.hsqldb.jdbcDriver");
        feprops.setProperty("jdbcUsername", "sa");
        feprops.setProperty("jdbcPassword", "");
        feprops.setProperty("jdbcDialect", "org.hibernate.dialect.HSQLDialect");
        feprops.setProperty("jdbcIsolation", Integer.toString(Connection.TRANSACTION_READ_COMMITTED));
        feprops.setProperty("c3p0.min_size", "5");
        feprops.setProperty("c3p0.max_size", "20");
        feprops.setProperty("c3p0.timeout", "1800");
        feprops.setProperty("c3p0.max_statements", "50");
        feprops.setProperty("hsqldb.default_table_type", "memory"); // store tables in memory
        feprops.setProperty("hsqldb.log_size", "100");
        return feprops;
    }

    /**
     * Opens a raw JDBC connection from the Hibernate property names of a Configuration built by
     * getConfig. The driver class is loaded first so that it registers with DriverManager.
     * Autocommit is switched off, so callers must commit.
     */
    public static Connection getConnection(Configuration cfg) throws ClassNotFoundException, SQLException {
        Class.forName(cfg.getProperty("hibernate.connection.driver_class"));
        Connection conn = DriverManager.getConnection(cfg.getProperty("hibernate.connection.url"),
                cfg.getProperty("hibernate.connection.username"), cfg.getProperty("hibernate.connection.password"));
        conn.setAutoCommit(false);
        return conn;
    }

    /**
     * Same as the Configuration overload but reads the feprops key names and leaves autocommit at
     * the driver default; checkUpVersion and runUpgrade switch it off themselves.
     */
    public static Connection getConnection(Properties cfg) throws ClassNotFoundException, SQLException {
        Class.forName(cfg.getProperty("jdbcDriverClass"));
        return DriverManager.getConnection(cfg.getProperty("jdbcUrl"),
                cfg.getProperty("jdbcUsername"), cfg.getProperty("jdbcPassword"));
    }

    /**
     * Builds the full schema from the registered mappings, then inserts the single CRUVERSION row
     * that getDBVersion reads later. With the current constants the insert reads INSERT INTO
     * CRUVERSION VALUES(1,29).
     */
    private static void createDB(Configuration cfg, Connection conn) throws Exception {
        Logs.CONSOLE.info("Creating database");
        // The dialect is named by class in the properties, so it is instantiated reflectively and
        // needs a public no-argument constructor.
        Class dialectClass = Class.forName(cfg.getProperty("hibernate.dialect"));
        Dialect dialect = (Dialect) dialectClass.newInstance();
        executeSqlScript(cfg.generateSchemaCreationScript(dialect), conn);
        Statement st = conn.createStatement();
        st.executeUpdate("INSERT INTO CRUVERSION VALUES(" + DbVersion.DATABASE_VERSION_ID + "," + DbVersion.DATABASE_VERSION + ")");
        conn.commit();
    }

    /**
     * Runs each generated DDL statement in order; the first statement that fails throws and skips
     * the rest.
     */
    private static void executeSqlScript(String[] array, Connection conn) throws SQLException {
        for (String sql : array) {

            Statement st = conn.createStatement();
            st.executeUpdate(sql);
        }

    }

    /**
     * SHUTDOWN stops the embedded HSQLDB instance and writes its files out; the connection is then
     * committed and closed.
     */
    private static void close(Connection conn) throws SQLException {
        Statement st = conn.createStatement();
        st.execute("SHUTDOWN");
        conn.commit();
        conn.close();
    }

    /**
     * Runs sql updates from an upgrade file.
     */
    public static void runUpgrade(String ugFileName, Connection conn) throws CruDBException, IOException {
        BufferedReader in = null;
        HashMap<String, Object> vars = new HashMap<String, Object>();
        // lineNo counts lines read up to the failing one and is reported in the error message; a
        // line reading exactly !stop ends the script early.
        int lineNo = 0;
        try {
            Logs.CONSOLE.info("Upgrading database from " + ugFileName);
            Logs.APP_LOG.info("Upgrading database from " + ugFileName);
            in = new BufferedReader(new FileReader(ugFileName));
            String line;
            // A statement may span lines: each non-blank, non-comment line is appended with no
            // separator until the accumulated text ends with a semicolon.
            String sqlCommand = "";
            conn.setAutoCommit(false);
            while ((line = in.readLine()) != null) {
                if (line.equals("!stop")) break;
                lineNo++;
                // A literal backslash-n in the file becomes a real newline, so SQL that needs line
                // breaks can be written on one line.
                if (!blankOrComment(line)) sqlCommand += line.replaceAll("\\\\n", "\n");
                if (sqlCommand.endsWith(";")) {
                    // A statement starting with $ defines a variable. The text after the first =
                    // is run as a query, and the first column of its first row is stored under the
                    // name between $ and =. For example, $maxid = SELECT MAX(id) FROM review;
                    // stores that result as maxid. If the query returns no rows, the variable
                    // stays unset.
                    if (sqlCommand.startsWith("$")) {
                        String[] var = sqlCommand.split("=", 2);
                        Statement st = conn.createStatement();
                        try {
                            ResultSet r = st.executeQuery(var[1].trim());
                            if (r.next()) vars.put(var[0].substring(1).trim(), r.getObject(1));
                        } finally {
                            st.close();
                        }
                        sqlCommand = "";
                    } else {
                        // Every known variable is substituted into ordinary statements. The
                        // lookahead (?!\w) stops $id from matching inside $idx, and
                        // quoteReplacement keeps any $ or backslash in a value literal. A null
                        // value is written as the SQL word null.
                        for (String s : vars.keySet()) {
                            Object o = vars.get(s);
                            String r = o == null ? "null" : vars.get(s).toString();
                            sqlCommand = sqlCommand.replaceAll("\\$" + Pattern.quote(s) + "(?!\\w)", Matcher.quoteReplacement(r));
                        }

                        Logs.APP_LOG.debug("Update executing: " + sqlCommand);
                        Statement st = conn.createStatement();
                        try {
                            st.executeUpdate(sqlCommand);
                        } finally {
                            st.close();
                        }
                        sqlCommand = "";
                    }
                }
                // The commit runs after every line read, so each completed statement is kept even
                // if a later one fails.
                conn.commit();
            }
        } catch (IOException e) {
            throw new CruDBException("Trouble upgrading your db from " + ugFileName + ", line " + lineNo + ", please contact http://www.atlassian.com/support/", e);
        } catch (SQLException e2) {
            throw new CruDBException("Trouble upgrading your db from " + ugFileName + ", line " + lineNo + ", please contact http://www.atlassian.com/support/", e2);
        } finally {
            // The rollback runs on success too, where everything is already committed; after a
            // failure it discards only the uncommitted work of the failing statement.
            try {
                conn.rollback();
            } catch (SQLException e3) {
                Logs.APP_LOG.error("Can't rollback database changes after error.", e3);
            }
            if (in != null) in.close();
        }
    }

    /**
     * A line counts as a comment only when # is its very first character; an indented # line is
     * appended as SQL.
     */
    private static boolean blankOrComment(String str) {
        return str.trim().equals("") || str.startsWith("#");
    }

    /**
     * Each pass runs sql/upgrade_<version>.sql from the application home and then re-reads the
     * version, so every script must update CRUVERSION itself. For example, a database at 27 with
     * reqVersion 29 runs upgrade_27.sql and then upgrade_28.sql. The backup is taken before any
     * connection opens, so a failed backup stops the upgrade.
     */
    public static void checkUpVersion(Properties feprops, int reqVersion) throws SQLException, IOException, CruDBException, ClassNotFoundException {
        //make the db uncached if we need to - if the db cache file exists, change the props file
        boolean deleteData = makeDBUnCached(feprops);
        //backup if we changed
        if (deleteData) backupData(reqVersion);

        //Check version
        Connection conn = getConnection(feprops);
        try {
            conn.setAutoCommit(false);
            int version = getDBVersion(conn);
            while (version < reqVersion) {
                String ugFileName = VariableSubstituter.substituteRefs("${fisheye.home}/sql/upgrade_" + version + ".sql", feprops);
                runUpgrade(ugFileName, conn);
                version = getDBVersion(conn);
            }
            // The checkpoint makes HSQLDB write the upgraded state to its files before close shuts
            // it down.
            conn.createStatement().execute("checkpoint;");
        } finally {
            close(conn);
        }

        // The cached-mode data files are deleted only after the upgrade has run and been
        // checkpointed under the memory table type.
        if (deleteData) {
            File f = new File(VariableSubstituter.substituteRefs("${fisheye.inst}/var/data/crudb/crucible.data", feprops));
            IOHelper.deleteFile(f);
            f = new File(VariableSubstituter.substituteRefs("${fisheye.inst}/var/data/crudb/crucible.backup", feprops));
            IOHelper.deleteFile(f);
        }
    }

    /**
     * Zips var/data/crudb and var/data/uploads from the data directory into
     * backup/backup_upgrade_<reqVersion>_<timestamp>.zip under the instance directory, stored
     * under a var/data prefix in the archive. The file is created empty before zipping, and an
     * IOException is logged and rethrown.
     */
    private static void backupData(int reqVersion) throws IOException {
        File backupDir = new File(AppConfig.getInstanceDir(), "backup");
        DateFormat format = new SimpleDateFormat("yyyyddMMHHmmss");
        String filename = "backup_upgrade_" + reqVersion + "_" + format.format(new Date());
        File backupFile = new File(backupDir, filename + ".zip");
        Logs.CONSOLE.info("Backing up crucible data to: " + backupFile.getName());
        IOHelper.mkdirs(backupFile.getParentFile());
        IOHelper.createNewFile(backupFile);

        try {
            Zipper zipper = new Zipper(Logs.CONSOLE);
            zipper.add(new Path("var/data"), AppConfig.getDataDir(), "crudb");
            zipper.add(new Path("var/data"), AppConfig.getDataDir(), "uploads");

            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(backupFile));
                zipper.zip(out);
            } finally {
                IOHelper.close(out);
            }

            String msg = "Data backed up to " + backupFile.getAbsolutePath();
            Logs.CONSOLE.info(msg);
            Logs.APP_LOG.info(msg);
        } catch (IOException e) {
            Logs.APP_LOG.error(e);
            throw e;
        }
    }

    /**
     * Detects a database stored with cached tables by the presence of crucible.data, and sets
     * hsqldb.default_table_type to memory in crucible.properties while keeping its other keys. It
     * returns true whenever crucible.data exists, even when the properties file is missing, so the
     * caller still backs up and later deletes the data files.
     */
    private static boolean makeDBUnCached(Properties feprops) throws IOException {
        File cruData = new File(VariableSubstituter.substituteRefs("${fisheye.inst}/var/data/crudb/crucible.data", feprops));
        if (cruData.exists()) {
            //we have the db in cached mode, change to memory.
            File cruProps = new File(VariableSubstituter.substituteRefs("${fisheye.inst}/var/data/crudb/crucible.properties", feprops));
            if (cruProps.exists()) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    Properties props = new Properties();
                    in = new FileInputStream(cruProps);
                    props.load(in);
                    props.setProperty("hsqldb.default_table_type", "memory");
                    // The output stream is opened only after load has read the file, because
                    // opening it truncates that same file.
                    out = new FileOutputStream(cruProps);
                    props.store(out, null);
                } finally {
                    IOHelper.close(in);
                    IOHelper.close(out);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the version from the CRUVERSION row with version_id 1. It returns 0 when the table
     * does not exist yet, in which case checkUpVersion starts from upgrade_0.sql. It throws when
     * the table exists but that row is missing.
     */
    public static int getDBVersion(Connection conn) throws SQLException, CruDBException {
        //check for cru table,
        DatabaseMetaData meta = conn.getMetaData();
        // The table is looked up as upper case CRUVERSION because HSQLDB stores unquoted
        // identifiers in upper case.
        ResultSet tables = meta.getTables(null, null, "CRUVERSION", null);
        try {
            if (tables.first()) {
                Statement st = conn.createStatement();
                try {
                    ResultSet rs = st.executeQuery("SELECT version FROM cruversion WHERE version_id = 1");
                    if (rs.next()) return rs.getInt("version");
                    else throw new CruDBException("Unknown DB Version: Version table exists but the version is not set.");
                } finally {
                    st.close();
                }
            }
        } finally {
            tables.close();
        }
        return 0;
    }
}
