/*
 * Sends one text message over the wireless messaging API on a background thread and reports the
 * outcome through a static status. send stores the address and text, resets the status to 0 and
 * starts a thread on run. run opens the connection and sends, then sets 1 on success or -1 on any
 * error, and callers poll getStatus.
 */
package unnamed;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

/**
 * 信息发送器
 */
public final class SmsSender implements Runnable {
    private String address ;
    private String message ;
    private Thread thread ;
    /**
     * Shared by all instances: 0 while sending, 1 once sent, -1 on failure.
     */
    private static int status = 0 ;

    public static int getStatus(){
        return status;
    }

    public final void send(String dest,String msg){
        this.address = "sms://"+dest ;
        this.message = msg ;
        status = 0 ;

        thread = new Thread(this) ;
        thread.start() ;
    }

    public final void run(){
        MessageConnection conn = null ;

        try{
            conn = (MessageConnection) Connector.open(address) ;
            TextMessage textMsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE) ;
            textMsg.setAddress(address) ;
            textMsg.setPayloadText(message) ;
            conn.send(textMsg) ;

            // The status becomes 1 only after this one-second pause, so a poller keeps seeing 0
            // that much longer.
            try{ Thread.sleep(1000L) ; }
            catch( final Exception e ){}
            status = 1 ;
        }
        catch( final Throwable t ){
            // Any error, including one from opening the connection, ends up here, and then the
            // connection is closed if it was opened.
            status = -1 ;
            try{ Thread.sleep(1000L) ;}
            catch( final Exception e ){}
        }
        if(conn!=null) try{ conn.close() ;}
            catch( final IOException ioe ){}
        try{ Thread.sleep(1000L) ;
             thread = null ;}
        catch( final Exception e ){}
        return ;
    }
}
