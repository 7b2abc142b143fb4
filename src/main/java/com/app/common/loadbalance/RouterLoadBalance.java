/*
 * Routes requests for a server to a destination server chosen by rules kept in ZooKeeper. The
 * rules are TLoadbalanceRouter records, held in a static table grouped by source server name. init
 * loads them once and then starts a timer that reloads them; each reload holds the write lock, and
 * lookups hold the read lock. getClientConnection takes a value from a JSON field of the request
 * body, or from a dotted topic segment when the body is empty. It returns a connection for the
 * first rule whose validator accepts that value, or null if none does.
 */
package com.app.common.loadbalance;

import com.app.common.cluster.ZkCluster;
import com.app.common.validator.IValidator;
import com.app.common.validator.ValidatorFactory;
import com.app.common.validator.ValidatorResult;
import com.gateway.connector.utils.JsonUtils;
import com.gw.common.utils.GwClient;
import com.mysql.jdbc.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 订阅路由负载均衡
 */
public class RouterLoadBalance extends AbstractLoadBalance {

	/**
	 * 轮询周期(ms)
	 */
	public static long period = 10L * 1000;

	/**
	 * ZooKeeper node whose data is the rule list as JSON.
	 */
	private String path = "/loadbalance/router";
	private Logger logger = LoggerFactory.getLogger(RouterLoadBalance.class);
	private Timer timer;
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Static, so every instance shares it; getClientConnection looks it up with the "SERVER."
	 * prefix stripped.
	 */
	private static Hashtable<String, List<TLoadbalanceRouter>> htRouter = new Hashtable<>();

	/**
	 * 任务: 从ZooKeeper加载路由参数
	 */
	private TimerTask task;
	
	/***
	 * 加载路由参数
	 */
	public void loadParas() {
		logger.debug("loadParas begin");
		// The write lock keeps getTLoadbalanceRouter from reading the table between the clear and
		// the refill.
		lock.writeLock().lock();
		try {			
			loadRouter();
		} finally {
			lock.writeLock().unlock();
		}
		logger.debug("loadParas end");
	}
			    
    private List<TLoadbalanceRouter> readData() {
    	List<TLoadbalanceRouter> lt = null;
    	String data = ZkCluster.zk.readData(path) + "";
    	if(!StringUtils.isNullOrEmpty(data)) {
    		// Parses the JSON as a list of rule records.
    		lt = JsonUtils.Deserialize2(data, TLoadbalanceRouter.class);
    	}
    	return lt;
    }

	/***
	 * 根据服务名获取路由信息
	 * @param serverName 服务名
	 * @return 路由信息
	 */
	public static List<TLoadbalanceRouter> getRouter(String serverName) {
		return htRouter.get(serverName);
	}

	public void loadRouter() {
		// Without a ZooKeeper connection the current table is kept.
		if (ZkCluster.zk == null)
			return;
		List<TLoadbalanceRouter> lt = readData();
		// A null read also keeps the old rules; only a parsed list replaces them.
		if (lt != null) {

			// 读取策略参数
			htRouter.clear();

			logger.debug("loadRouter size:{}", lt.size());
			for (TLoadbalanceRouter sp : lt) {
				String key = String.format("%s", sp.servername);
				logger.debug("{}", sp);
				List<TLoadbalanceRouter> tmpLt = htRouter.get(key);
				if (tmpLt == null) {
					tmpLt = new ArrayList<>();
					htRouter.put(key, tmpLt);
				}

				// Rules that share a servername are appended in list order, which is the order
				// getClientConnection tries them in.
				tmpLt.add(sp);
			}
		}
	}
	
	/***
	 * 根据服务名获取路由信息
	 * @param serverName 服务名
	 * @return 路由信息
	 */
	public List<TLoadbalanceRouter> getTLoadbalanceRouter(String serverName) {
	    lock.readLock().lock();
	    try{
            return htRouter.get(serverName);
        }finally {
	        lock.readLock().unlock();
        }
	}

	public RouterLoadBalance(LoadBalanceManager loadBalanceManager) {
		super(loadBalanceManager);
	}

	@Override
	public String getLoadBalanceName() {
		return "Router";
	}

	@Override
	public ClientConnectionResult getClientConnection(String serverName, String topic, byte[] body) {

		// Rules are keyed without the prefix, so "SERVER.order" looks up "order".
		serverName = serverName.replace("SERVER.", "");
		List<TLoadbalanceRouter> lt = this.getTLoadbalanceRouter(serverName);
		// The body is decoded with the platform default charset; a null body and an empty body
		// both select topic matching.
		String content = body == null ? "" : new String(body);
		if (lt != null) {
			// For example, topic "a.b.c" splits into "a", "b" and "c".
			String[] args = topic.split("\\."); // 订阅参数
			HashMap<?, ?> map = null;
			if (!StringUtils.isNullOrEmpty(content)) {
				// A non-empty body is read as a JSON object, and its fields are matched by
				// requestargskey.
				map = JsonUtils.Deserialize(content, HashMap.class);
			}
			for (TLoadbalanceRouter router : lt) {
				String serverKeyDest = "SERVER." + router.servernamedest;
				// Topic segment index, read only for an empty body. A non-numeric value then throws
				// NumberFormatException.
				int index = StringUtils.isNullOrEmpty(content) ? Integer.parseInt(router.subscribeargskey) : -1; // 订阅参数位置
				String requestField = router.requestargskey;
				String argsType = router.argstype;
				String argsvalue = router.argsvalue;
				String argValue = null;


				if (StringUtils.isNullOrEmpty(content)) {
					// With subscribeargskey "1", topic "a.b.c" yields "b"; an index of 3 or more
					// leaves argValue null and skips the rule.
					if (args.length > index) {
						argValue = args[index];
					}
				} else {
					Object value = map.get(requestField);
					if (value != null) {
						// For example, body {"uid":5} with requestargskey "uid" gives "5".
						argValue = value + "";
					}
				}

				if (!StringUtils.isNullOrEmpty(argValue)) {
					// argstype chooses the validator, and argsvalue is what the value is checked
					// against; a null validator skips the rule.
					IValidator validator = ValidatorFactory.getValidator(argsType);
					if (validator != null) {
						ValidatorResult result = validator.validate(argValue, argsvalue);
						if (result.isSuccess) {
							// The first accepting rule wins, and its destination client is created
							// on first use.
							GwClient gwClient = loadBalanceManager.getOrCreateClient(serverKeyDest);
							ClientConnectionResult connectionResult = new ClientConnectionResult();
							connectionResult.gwClient = gwClient;connectionResult.clientConnection = gwClient.getClientConnection();
							return connectionResult;
						}
					}
				}

			}
		}

		// Reached when there are no rules, no value or no accepting validator.
		return null;
	}

	/**
	 * Guarded by the synchronized start and dispose, so repeated init calls start only one timer.
	 */
	private boolean isStart = false;
	/***
	 * 启动实例
	 */
	private synchronized void start() {
		if(!isStart) {
			loadParas();
			// The first load runs at once, then every period ms, 10 s by default. A failed load is
			// logged and the next one still runs. dispose cancels the timer, and neither a cancelled
			// timer nor a task once scheduled can be used again, so each start makes its own.
			timer = new Timer("RouterLoadBalance", true);
			task = new TimerTask() {
				@Override
				public void run() {
					try {
						loadParas();
					} catch (Exception e) {
						logger.error("loadParas", e);
					}
				}
			};
			timer.schedule(task, period, period);
			isStart = true;
		}
	}
	
	@Override
	public void init() {
		start();
	}
	
	@Override
	public synchronized void dispose(){
		if(timer != null) {
			timer.cancel();
			// The shared table is emptied as well, so lookups return null until a new start
			// reloads it; dispose before any start does nothing.
			htRouter.clear();
			isStart = false;
		}
	}

}
