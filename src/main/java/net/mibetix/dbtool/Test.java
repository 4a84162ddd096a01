/*
 * Manual check of how a timestamp round-trips through JDBC. It inserts the current millisecond
 * value as a long and as two timestamps, commits, then reads every row back and prints the third
 * column's timestamp, its milliseconds, its time zone offset and its Date form. URL, user and
 * password come from the system properties test.url, test.user and test.password, with defaults.
 */
package net.mibetix.dbtool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

public class Test {

    private void test() {
        // closing the connection closes its statements and result sets
        try (Connection c = DriverManager.getConnection(System.getProperty("test.url", "jdbc:mariadb://10.8.9.153:3306/test"),
                    System.getProperty("test.user", "sa"), System.getProperty("test.password", "<password>"))) {
            PreparedStatement ps = c.prepareStatement("insert into test.tst (txt, lng, dt, ts) values('y', ?, ?, ?)");
            // The same millisecond value goes into all three parameters, so the printed readings
            // can be compared against it.
            long l = System.currentTimeMillis();
            System.err.println(l);
            ps.setLong(1, l);
            ps.setTimestamp(2, new java.sql.Timestamp(l));
            ps.setTimestamp(3, new java.sql.Timestamp(l));
            ps.execute();
            c.commit();

            Statement s = c.createStatement();
            ResultSet r = s.executeQuery("select * from test.tst");
            while (r.next()) {
                // Reads column 3 of select *, so which column that is depends on the table's
                // column order.
                java.sql.Timestamp t = r.getTimestamp(3);
                System.err.println(t);
                System.err.println(t.getTime());
                System.err.println(t.getTimezoneOffset());
                System.err.println(new Date(t.getTime()));
            }
            // Prints a fixed millisecond value as a Date, which is formatted in the JVM's default
            // time zone.
            System.out.println(new Date(1757502471823L));
            System.err.println(new Date());

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

	public static void main(String[] args) {
        Test t = new Test();
        t.test();
	}
}
