/*
 * Wraps one Database in a shared instance and turns each insert, update, replace, query and delete
 * into a task handed to submit. It then blocks on the returned Future, so callers get a plain
 * result. submit hands the task to executor when one is set; otherwise a Callable runs inside
 * get() on the calling thread and a Runnable runs at once. Each blocking method sends any failure,
 * including a null Future, to CrashHandler and returns 0 or an empty list instead of throwing.
 * dbDelete(IReaderDao) is the one call that neither waits for nor returns a result.
 */
package com.dalteria.myblechat.db;

import android.content.Context;

import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.db.dao.IReaderDao;
import com.dalteria.myblechat.db.dao.Mr_Dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

public class DataBaseProxy {

    /**
     * When null, every task runs on the caller's thread; when set, tasks run on its threads while
     * callers still block in get().
     */
    private ThreadPoolExecutor executor;
    private Database database;
    /**
     * Volatile so the unlocked read in getInstance sees a fully constructed object.
     */
    private volatile static DataBaseProxy instance;

    /**
     * Each construction opens its own Database helper; getInstance is what keeps a single shared
     * one.
     */
    public DataBaseProxy(Context mContext) {
        this.database = new Database(mContext);
    }

    /**
     * 单例模块
     *
     * @param mContext
     * @return
     */
    public static DataBaseProxy getInstance(Context mContext) {
        // The first check skips the lock once the instance exists; the second, under the lock,
        // stops two threads that both saw null from building two. The Context from the first call
        // is the one kept, and later arguments are ignored.
        if (instance == null) {
            synchronized (DataBaseProxy.class) {
                if (instance == null) {
                    instance = new DataBaseProxy(mContext);
                }
            }
        }

        return instance;
    }


    /**
     * 插入数据，等待执行结果后返回
     *
     * @param dao 数据实体
     * @return
     */

    public Long dbAdd(final IReaderDao dao) {
        try {
            //把异步的dbadd 变成同步
            Future<Long> task = submit(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    return database.dbAdd(dao);
                }
            });
            // get() blocks until the insert finishes; the value is the row id from
            // Database.dbInsert, which is -1 when SQLite rejects the row, while 0 means an
            // exception was caught here.
            return task.get();
        } catch (Throwable throwable) {
            // Catching Throwable means an ExecutionException, an InterruptedException, or a
            // NullPointerException from a null Future all end here.
            CrashHandler.getInstance().handleException(throwable);
        }
        return 0L;
    }


    public long dbUpdate(final IReaderDao dao, final IReaderDao whereDao) {
        // Conditions come from whereDao's whole attribute map; the int row count is widened to
        // long.
        return dbUpdate(dao, whereDao.getAttributeMap());
    }


    public int dbUpdate(final IReaderDao dao, final Map<String, String> whereDaoMap) {
        try {
            Future<Integer> task = submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return database.dbUpdate(dao, whereDaoMap);
                }
            });
            return task.get();
        } catch (Throwable throwable) {
            CrashHandler.getInstance().handleException(throwable);
        }
        return 0;
    }

    public long dbReplace(final IReaderDao addDao, final Map<String, String> whereMap) {
        try {
            Future<Long> task = submit(new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    return database.dbReplace(addDao, whereMap);
                }
            });
            // Either the number of rows updated or, when none matched, the new row id (or -1), as
            // decided in Database.dbReplace.
            return task.get();
        } catch (Throwable throwable) {
            CrashHandler.getInstance().handleException(throwable);
        }
        return 0L;
    }

    public List<Map<String, String>> dbQuery(final String sql) {
        try {
            Future<List<Map<String, String>>> task = submit(new Callable<List<Map<String, String>>>() {
                @Override
                public List<Map<String, String>> call() throws Exception {
                    return database.dbQuery(sql);
                }
            });
            return task.get();
        } catch (Throwable throwable) {
            CrashHandler.getInstance().handleException(throwable);
        }
        // A fresh mutable list on failure, so callers may still add to it.
        return new ArrayList<Map<String, String>>();
    }

    public List<Map<String, String>> dbQuery(String tableName, StringBuffer where, String[] param) {
        // A null orderBy leaves the row order to SQLite.
        return dbQuery(tableName, where, param, null);
    }

    public List<Map<String, String>> dbQuery(final String tableName, final StringBuffer where, final String[] whereArgs, final String orderBy) {
        try {
            Future<List<Map<String, String>>> task = submit(
                    new Callable<List<Map<String, String>>>() {
                        @Override
                        public List<Map<String, String>> call() throws Exception {
                            return database.dbQuery(tableName, where, whereArgs, orderBy);
                        }
                    });
            return task.get();
        } catch (Throwable throwable) {
            CrashHandler.getInstance().handleException(throwable);
        }
        return new ArrayList<Map<String, String>>();
    }


    public void dbDelete(final IReaderDao whereDao) {
        // With an executor the Future is dropped, so the caller neither waits nor learns the
        // outcome; without one the delete runs now on this thread.
        submit(new Runnable() {
            @Override
            public void run() {
                database.dbDelete(whereDao);
            }
        });

    }

    public int dbDelete(final String tableName, final String where, final String[] whereArgs) {
        try {
            Future<Integer> task = submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return database.dbDelete(tableName, where, whereArgs);
                }
            });
            // The number of rows deleted, or 0 also when the call failed.
            return task.get();
        } catch (Throwable throwable) {
            CrashHandler.getInstance().handleException(throwable);
        }
        return 0;
    }

    public int dbDelete(final String tableName, final Map<String, String> whereDaoMap) {
        try {
            Future<Integer> task = submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // Each map entry becomes an equality condition, joined with and.
                    return database.dbDelete(tableName, whereDaoMap);
                }
            });
            return task.get();
        } catch (Throwable throwable) {
            CrashHandler.getInstance().handleException(throwable);
        }
        return 0;
    }

    /**
     * Returns null when the task ran inline or submission failed, since no Future exists then.
     */
    private Future<?> submit(Runnable task) {

        try {
            if (executor != null) return executor.submit(task);
            // Runs synchronously; an exception thrown by the task is caught below and passed to
            // CrashHandler.
            task.run();
        } catch (Exception ex) {
            CrashHandler.getInstance().handleException(ex);
        }
        return null;
    }

    public <T> Future<T> submit(final Callable<T> task) {
        try {
            // ThreadPoolExecutor.submit can throw RejectedExecutionException when saturated or
            // shut down; it is caught below and null returned, which callers turn into their
            // default value.
            if (executor != null) return executor.submit(task);
            else {
                // 没有线程池时，在调用get()的线程中直接执行
                return new FutureTask<T>(task) {
                    @Override
                    public T get() throws InterruptedException, ExecutionException {
                        try {
                            return task.call();
                        } catch (Exception e) {
                            throw new ExecutionException(e);
                        }
                    }
                };
            }
        } catch (Exception ex) {
            CrashHandler.getInstance().handleException(ex);
        }
        return null;
    }

    /**
     * 删除一个表中所有数据
     *
     * @param dao
     * @return
     */
    public int dbDeleteAll(final Mr_Dao dao) {
        try {
            Future<Integer> task = submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // Database.deleteAll passes a null where, so every row of the dao's table is
                    // removed.
                    return database.deleteAll(dao);
                }
            });
            return task.get();
        } catch (Throwable throwable) {
            CrashHandler.getInstance().handleException(throwable);
        }
        return 0;
    }

}
