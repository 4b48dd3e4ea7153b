/*
 * Carries payment orders between components as Android broadcasts. A JPaymentOrder holds seven
 * string fields and converts them to and from a Bundle keyed by the constants below.
 * JPaymentSender wraps that Bundle in an Intent whose action marks it as a request or a reply.
 * JPaymentReceiver registers a BroadcastReceiver for both actions, rebuilds the order and hands it
 * to a JPaymentListener. All inner classes use the Context passed to the constructor for sending
 * and registering.
 */
package com.gardetia.club_launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class JPaymentManager {
	/**
	 * Gates logging in SetPaymentData, StopServer and the constructor only; the two
	 * SendXxxPayBroadCast helpers log whatever its value.
	 */
	private static boolean D = true;  
	private static String  TAG = "++JPaymentManager++";
    private Context   mContext = null;
    /**
     * Intent actions; StartServer's filter uses these same two strings, so senders and receivers
     * match only while both sides use them unchanged.
     */
    static public final String JPaymentManager_Order_Request	    = "JPaymentManager_Order_Request";	
    static public final String JPaymentManager_Order_Reply	    = "JPaymentManager_Order_Reply";	
    
    /**
     * Bundle keys shared by ToBundle and FromBundle; renaming one without the other silently turns
     * that field into "" on the receiving side.
     */
    static public final String JPaymentManager_Order_OrderId	        = "JPaymentManager_Order_OrderId";
    static public final String JPaymentManager_Order_UserId	            = "JPaymentManager_Order_UserId";
    static public final String JPaymentManager_Order_ItemName	        = "JPaymentManager_Order_ItemName";
    static public final String JPaymentManager_Order_ItemDescribe	    = "JPaymentManager_Order_ItemDescribe";
    static public final String JPaymentManager_Order_HttpCallback	    = "JPaymentManager_Order_HttpCallback";
    static public final String JPaymentManager_Order_Price	            = "JPaymentManager_Order_Price";
    static public final String JPaymentManager_Order_Status	            = "JPaymentManager_Order_Status";
    /**
     * Non-static inner class, so instances exist only through a JPaymentManager, e.g.
     * GetPaymentOrder. Fields start as "" rather than null.
     */
    public class JPaymentOrder {
    	public String m_OrderId  =	"";
    	public String m_UserId   =	"";
    	public String m_ItemName =	"";
    	public String m_ItemDescribe =	"";
    	public String m_HttpCallback =	"";
    	public String m_Price        =	"";
    	public String m_Status       =	"";
        
        /**
         * Stores the arguments as given, nulls included; Status is stored but left out of the log
         * line.
         */
        public void SetPaymentData(
        		String OrderId,
        		String UserId, 
                String ItemName, 
                String ItemDescribe,
                String HttpCallback,
                String Price,
                String Status) {
        	this.m_OrderId  =	OrderId;
        	this.m_UserId   =	UserId;
        	this.m_ItemName =	ItemName;
        	this.m_ItemDescribe =	ItemDescribe;
        	this.m_HttpCallback =	HttpCallback;
        	this.m_Price        =	Price;
        	this.m_Status       =	Status;
        	
            if(D) Log.e(TAG, "OrderID : " + OrderId + 
            		         " UserID : " + UserId + 
            		         " ItemName : " + ItemName + 
            		         " ItemDescribe : " + ItemDescribe +
            		         " HttpCallback : " + HttpCallback +
            		         " Price " + Price);
        }
        
        /**
         * All seven keys are always written, even when a field is empty, so FromBundle's defaults
         * apply only to bundles built elsewhere.
         */
        public Bundle ToBundle() {
            Bundle bundle = new Bundle();
            bundle.putString(JPaymentManager_Order_OrderId,   m_OrderId);
            bundle.putString(JPaymentManager_Order_UserId,    m_UserId);
            bundle.putString(JPaymentManager_Order_ItemName,  m_ItemName);
            bundle.putString(JPaymentManager_Order_ItemDescribe,   m_ItemDescribe);
            bundle.putString(JPaymentManager_Order_HttpCallback,   m_HttpCallback);
            bundle.putString(JPaymentManager_Order_Price,          m_Price);
            bundle.putString(JPaymentManager_Order_Status,         m_Status);
            return bundle;
        }
        
        /**
         * getString with a default returns "" both for an absent key and for one mapped to null,
         * so a rebuilt order never holds null fields.
         */
        public void FromBundle(Bundle bundle) {
        	m_OrderId   = bundle.getString(JPaymentManager_Order_OrderId, "");
            m_UserId    = bundle.getString(JPaymentManager_Order_UserId, "");
            m_ItemName  = bundle.getString(JPaymentManager_Order_ItemName, "");
            m_ItemDescribe =bundle.getString(JPaymentManager_Order_ItemDescribe, "");
            m_HttpCallback =bundle.getString(JPaymentManager_Order_HttpCallback, "");
            m_Price        =bundle.getString(JPaymentManager_Order_Price, "");
            m_Status       =bundle.getString(JPaymentManager_Order_Status, "");
        }
    }
    
    public JPaymentOrder GetPaymentOrder() {
    	return new JPaymentOrder();
    }
    
    public class JPaymentSender {
        /**
         * The Intent carries only an action, with no component or package, so every registered
         * receiver whose filter matches that action gets it.
         */
        public void SendPaymentRequest(JPaymentOrder data){
            Intent intent = new Intent();
            intent.setAction(JPaymentManager_Order_Request);
            intent.putExtras(data.ToBundle());
            mContext.sendBroadcast(intent);
        }
        
        public void SendPaymentReply(JPaymentOrder data){
            Intent intent = new Intent();
            intent.setAction(JPaymentManager_Order_Reply);
            intent.putExtras(data.ToBundle());
            mContext.sendBroadcast(intent);
        }
    }
    
   public JPaymentSender GetPaymentSender(){
	   return new JPaymentSender();
   }
   
   /**
    * Builds an order from the arguments and broadcasts it with the request action;
    * SendReplyPayBroadCast below differs only in using the reply action.
    */
   public void SendRequestPayBroadCast(
             String OrderID,
	  		 String UserID, 
	         String ItemName, 
	         String ItemDescribe,
	         String HttpCallback,
	         String Price,
	         String Status
	         )
   {
	   JPaymentOrder pay_data = GetPaymentOrder();
	   Log.e(TAG, "OrderID : " + OrderID + 
  		         " UserID : " + UserID + 
  		         " ItemName : " + ItemName + 
  		         " ItemDescribe : " + ItemDescribe +
  		         " HttpCallback : " + HttpCallback +
  		         " Price " + Price);
	   pay_data.SetPaymentData(
	    		OrderID,
	    		UserID, 
	             ItemName, 
	             ItemDescribe,
	             HttpCallback,
	             Price,
	             Status);
	   GetPaymentSender().SendPaymentRequest(pay_data);
   }
   
   public  void SendReplyPayBroadCast(
		     String OrderID,
	  		 String UserID, 
	         String ItemName, 
	         String ItemDescribe,
	         String HttpCallback,
	         String Price,
	         String Status
	         )
   {
	   JPaymentOrder pay_data = GetPaymentOrder();
	   Log.e(TAG, "OrderID : " + OrderID + 
			         " UserID : " + UserID + 
			         " ItemName : " + ItemName + 
			         " ItemDescribe : " + ItemDescribe +
			         " HttpCallback : " + HttpCallback +
			         " Price " + Price);
	   pay_data.SetPaymentData(
	    		OrderID,
	    		UserID, 
	             ItemName, 
	             ItemDescribe,
	             HttpCallback,
	             Price,
	             Status);
	   GetPaymentSender().SendPaymentReply(pay_data);
   }
   
   /**
    * For a receiver registered without a Handler, as in StartServer, these callbacks run on the
    * main thread inside onReceive.
    */
   public interface JPaymentListener{
        public void onRequestPayment(JPaymentOrder data);
        public void onReplyPayment(JPaymentOrder data);
    }

   /**
    * Pairs a listener with one BroadcastReceiver; StartServer creates and registers that receiver
    * and StopServer unregisters it.
    */
   public class JPaymentReceiver {
	    public JPaymentListener      mPaymentListener;
        public BroadcastReceiver  mBroadcastReceiver;

        public JPaymentReceiver(JPaymentListener listen) {
            mPaymentListener = listen;
        }
        
        public void StartServer(){
            mBroadcastReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    
                    // Intents without an action are ignored.
                    if (action == null) return;
                    
					// The action alone decides the callback: Request goes to onRequestPayment,
					// Reply to onReplyPayment.
					if (action.equals(JPaymentManager_Order_Request)){
                        Bundle bundle = intent.getExtras();
                        // Intents with no extras are dropped without calling the listener; a null
                        // listener also receives nothing.
                        if (bundle != null) {
                            JPaymentOrder data = new JPaymentOrder();
                            data.FromBundle(bundle);
                            if (mPaymentListener != null) {
                                mPaymentListener.onRequestPayment(data);
                            }
                        }
                	}
					else if (action.equals(JPaymentManager_Order_Reply)){
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            JPaymentOrder data = new JPaymentOrder();
                            data.FromBundle(bundle);
                            if (mPaymentListener != null) {
                                mPaymentListener.onReplyPayment(data);
                            }
                        }
                	}
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            
            intentFilter.addAction(JPaymentManager_Order_Request);
            intentFilter.addAction(JPaymentManager_Order_Reply);
            
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        }
        
        /**
         * Must follow StartServer, which is the only place mBroadcastReceiver is set.
         */
        public void StopServer(){
            if(D) Log.e(TAG, " ----- BroadcastReceiver --- StopServer");
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        
    }

   public JPaymentReceiver GetPaymentReceiver(JPaymentListener  listen) {
        return new JPaymentReceiver(listen);
    }

    

   /**
    * The Context is kept for the manager's lifetime and used by every sender and receiver it
    * creates.
    */
   public JPaymentManager(Context context) {
       if(D) Log.e(TAG, " +++ JPaymentManager +++ ");
       mContext = context;
   }

}
