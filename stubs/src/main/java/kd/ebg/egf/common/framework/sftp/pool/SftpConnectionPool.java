/*
 * Stand-in for the gateway platform (host): a keyed pool of SFTP connections on commons-pool2, shared by the JSch and SSHD pools.
 */
package kd.ebg.egf.common.framework.sftp.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

class SftpConnectionPool<T> {

    interface Opener<T> {
        T open(SftpPoolKey key) throws Exception;
    }

    interface Closer<T> {
        void close(T connection) throws Exception;
    }

    interface Checker<T> {
        boolean isOpen(T connection);
    }

    private final GenericKeyedObjectPool<SftpPoolKey, T> pool;

    /**
     * The key each lent connection was borrowed under, so it can be handed back by itself.
     */
    private final Map<T, SftpPoolKey> lent = new ConcurrentHashMap<>();

    SftpConnectionPool(Opener<T> opener, Closer<T> closer, Checker<T> checker) {
        pool = new GenericKeyedObjectPool<>(new BaseKeyedPooledObjectFactory<SftpPoolKey, T>() {
            @Override
            public T create(SftpPoolKey key) throws Exception {
                return opener.open(key);
            }

            @Override
            public PooledObject<T> wrap(T connection) {
                return new DefaultPooledObject<>(connection);
            }

            @Override
            public void destroyObject(SftpPoolKey key, PooledObject<T> pooled) throws Exception {
                closer.close(pooled.getObject());
            }

            @Override
            public boolean validateObject(SftpPoolKey key, PooledObject<T> pooled) {
                return checker.isOpen(pooled.getObject());
            }
        });
        pool.setTestOnBorrow(true);
    }

    T borrow(SftpPoolKey key) throws Exception {
        T connection = pool.borrowObject(key);
        lent.put(connection, key);
        return connection;
    }

    void giveBack(T connection) {
        SftpPoolKey key = connection == null ? null : lent.remove(connection);
        if (key != null) {
            pool.returnObject(key, connection);
        }
    }

    void invalidate(T connection) {
        SftpPoolKey key = connection == null ? null : lent.remove(connection);
        if (key != null) {
            try {
                pool.invalidateObject(key, connection);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
