-- One row a service name for DbCluster: the active node's address and its last heartbeat
-- (yyyy-MM-dd HH:mm:ss.SSS).
CREATE TABLE IF NOT EXISTS cluster_set (
  servername VARCHAR(128) NOT NULL PRIMARY KEY,
  type VARCHAR(16),
  ip VARCHAR(64),
  port VARCHAR(16),
  stat VARCHAR(16),
  updatetime VARCHAR(32)
);
