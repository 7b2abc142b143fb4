/*
 * Elects one active node per server name through a row in the cluster_set table. For type 2 a
 * timer repeats createServerNode. It refreshes the row's timestamp while this node's host and port
 * are in it, and takes the row over once the timestamp is older than two heartbeat periods. When
 * this node's role changes, start or stop is called on the listeners. Other types skip the table
 * and start at once.
 */
package com.app.common.cluster;

import com.app.common.db.DBUtils;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbCluster extends AbstractCluster {
	
	private static Logger logger = LoggerFactory.getLogger(DbCluster.class);
	@Override
	public String getClusterName() {
		return "DB";
	}
	private Timer timer;
	@Override
	public void startServer(final ServerInfo serverInfo) throws Exception {
		startHeartDB(serverInfo);
	}
	
	private void startHeartDB(final ServerInfo serverInfo) {
		HashMap<String, Object> hm =   serverInfo.getAtts();
		if (serverInfo.getType() == 2) {
			// The period is in seconds. A missing Cluster.DB.HeartPeriod key becomes the text
			// null, and parseInt then throws.
			heartDBPeriod = Integer.parseInt(hm.get("Cluster.DB.HeartPeriod") + "");

			// Made only for a heartbeat, so a process that never starts one keeps no timer thread.
			if (timer == null) {
				timer = new Timer();
			}
			TimerTask heartTask = new TimerTask() {
				@Override
				public void run() {
					createServerNode(serverInfo);
				}
			};
			// The first beat runs at once and then repeats every period; a period of 5 gives 5000
			// ms between runs.
			timer.schedule(heartTask, 0, heartDBPeriod * 1000);

		} else {
			start(serverInfo);
		}
	}
	private String selectCluster = "SELECT * FROM cluster_set where servername=?";

	private void insertCluster(final ServerInfo serverInfo, TCluster cluster, Connection con) throws Exception {
		DBUtils.insert(cluster, "cluster_set", con);

	}

	private void updateCluster(final ServerInfo serverInfo, TCluster cluster, Connection con) throws Exception {
		DBUtils.updateObject(cluster, "cluster_set", new String[] { "servername" }, con);
	}

	public static String getFormatCurrentTimeToMilSecond() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return formatter.format(new Date());
	}

	/**
	 * Parses a value in the same millisecond pattern, adds the seconds and reformats it. Adding 10
	 * to a value ending 10:00:00.000 gives one ending 10:00:10.000.
	 */
	public static String getFormatCurrentTimeAddSecond(String currenttime, int second) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Calendar cl = Calendar.getInstance();
		cl.clear();
		cl.setTime(formatter.parse(currenttime));
		cl.add(Calendar.SECOND, second);
		return formatter.format(cl.getTime());
	}

	private int heartDBPeriod = 5;
	/**
	 * True while a beat runs; a call that finds it set does nothing.
	 */
	private boolean isRun = false;
	private synchronized void createServerNode(final ServerInfo serverInfo) {
		if (!isRun) {
			try {
				isRun = true;
				Connection con = null;
				TCluster cluster = null;
				try {
					con = DBUtils.getDatabaseConnection().getConnection();
					con.setAutoCommit(false);
					boolean updateFlag = false;
					List<TCluster> lt = DBUtils.queryList(selectCluster,
							new Object[] { serverInfo.getName() }, TCluster.class, con);

					if (lt.size() == 0) {
						cluster = new TCluster();
						cluster.servername = serverInfo.getName();
						cluster.type = serverInfo.getType() + "";
						cluster.ip = serverInfo.getHost();
						cluster.port = serverInfo.getPort() + "";
						cluster.updatetime = getFormatCurrentTimeToMilSecond();
						updateFlag = true;
					} else {
						cluster = lt.get(0);
						if (cluster.ip.equals(serverInfo.getHost()) && cluster.port.equals((serverInfo.getPort() + ""))) {
							updateFlag = true;
						} else {
							String now = getFormatCurrentTimeToMilSecond();
							String updateTime = getFormatCurrentTimeAddSecond(cluster.updatetime, 2 * heartDBPeriod);
							// All timestamps share one fixed-width pattern, so comparing the
							// strings orders them by time. With a 5 s period, a row last written
							// at 10:00:00.000 is taken over once now passes 10:00:10.000.
							if (now.compareTo(updateTime) > 0) {
								cluster.ip = serverInfo.getHost();
								cluster.port = serverInfo.getPort() + "";
								updateFlag = true;
								logger.info("Standby node activated, ServerInfo Name:{} Host:{} Port:{}",
										serverInfo.getName(), serverInfo.getHost(), serverInfo.getPort());
							} else {
								logger.info("Stand-by nodes, ServerInfo Name:{} Host:{} Port:{}", serverInfo.getName(),
										serverInfo.getHost(), serverInfo.getPort());
							}
						}
						// The standby also sets this in memory, but the row is written only when
						// updateFlag is set, so a standby never renews the owner's time.
						cluster.updatetime = getFormatCurrentTimeToMilSecond();
					}
					if (updateFlag) {
						cluster.stat = "1";

						if (lt.size() == 0) {
							insertCluster(serverInfo, cluster, con);
						} else {
							updateCluster(serverInfo, cluster, con);
						}
					}
					con.commit();
				} catch (Exception e) {
					if (con != null) {
						try {
							con.rollback();
						} catch (Exception e1) {

						}
					}
					// The row was not written, so the in-memory row must not change this node's state.
					logger.error("createServerNode", e);
					return;
				} finally {
					if (con != null) {
						try {
							DBUtils.getDatabaseConnection().freeConnection(con);
						} catch (Exception e) {

						}
					}
					// Cleared in finally so that an error does not block later beats.
					isRun = false;
				}

				// 激活
				if (cluster.ip.equals(serverInfo.getHost()) && cluster.port.equals((serverInfo.getPort() + ""))) {
					if (serverInfo.getStat().equals("0")) {
						serverInfo.setStat("1");
						start(serverInfo);
					}
				} else {
					// 服务停止
					if (serverInfo.getStat().equals("1")) {
						serverInfo.setStat("0");
						stop(serverInfo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
