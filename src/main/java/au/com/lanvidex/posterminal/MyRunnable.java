/*
 * Runnable that carries one object in obj; its own run does nothing.
 */
package au.com.lanvidex.posterminal;

public class MyRunnable implements Runnable {
    public Object obj;

    public MyRunnable(Object o){
        obj = o;
    }
    @Override
    public void run()   {
    }

}
