/*
 * Connects the game to the Play Billing client and runs in-app purchases from query to
 * consumption. The constructor builds the client with this object as the purchase listener, stores
 * it in game.billingClient and starts the connection, so it must run before queryProducts or
 * purchaseItem use that field. queryProducts loads details for every id in
 * GameDataTables.productIds into game.skuDetails, and purchaseItem records game.selectedSku and
 * opens the purchase screen from game.purchaseActivity. Each purchase reported to
 * onPurchasesUpdated is consumed, and a consume answer of 0 makes the game refresh its inventory.
 */
package com.melnetix.nakedking2free;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

	final MyGame game;
	/**
	 * One listener serves every consumeAsync call; only response code 0 logs the token and
	 * refreshes the inventory, and any other code is ignored.
	 */
	ConsumeResponseListener purchaseListener;
	
	public BillingManager (MyGame g) {
		game = g;
		
		purchaseListener = new ConsumeResponseListener() {
		    @Override
		    public void onConsumeResponse(int responseCode, String outToken) {
		        if (responseCode == 0) {
					MMain.logMessage("CONSUME ==================" + outToken);
					game.refreshInventory();
		        }
		    }
		};
		
		game.billingClient = BillingClient.newBuilder(MyGame.appContext).setListener(this).a();
		// Setup finishes asynchronously; the disconnect callback does nothing, and a successful
		// setup is only logged.
		game.billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				
			}
			
			@Override
			public void onBillingSetupFinished(int billingResponseCode) {
			    if (billingResponseCode == 0) {
				MMain.logMessage("CONNECT BILLING MANAGER=================");
			    }
			}
		});
	}

	private void consumePurchase (Purchase purchase) {
		game.billingClient.consumeAsync(purchase.e(), purchaseListener);
	}
	
	public void queryProducts () {		
		List<String> skuList = new ArrayList<>();
		// Every configured product id is copied, so one request asks for all of them.
		for (int i=0; i < GameDataTables.productIds.length; i++)
			skuList.add(GameDataTables.productIds[i]);

		SkuDetailsParams.Builder params = SkuDetailsParams.c();
		params.setSkusList(skuList).setType("inapp");
		game.billingClient.querySkuDetailsAsync(params.a(), new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(int returnCode, List<SkuDetails> skuDetailsList) {
			    if (returnCode != 0) {
				MMain.logMessage("ERROR OCCURED WHILE GET INAPP INFO : " + returnCode);
			    } else if (skuDetailsList != null) {
                                for (int i=0; i < skuDetailsList.size(); i++)
                                {
                                    SkuDetails skuDetails = skuDetailsList.get(i);
                                    MMain.logMessage("SKU INFO [" + i + "] ======" + skuDetails.f() + " / " + skuDetails.c());
                                }
                                // Replaced only on code 0 with a non-null list; any other outcome
                                // leaves the previous list in place.
                                game.skuDetails = skuDetailsList;
			    } else {
				MMain.logMessage("NO INAPP INFO : " + returnCode);
			    }
            }
		});
	}

	public void purchaseItem (int skuIndex) {
		// skuIndex must be a valid index into GameDataTables.productIds, or the lookup below
		// throws.
		game.selectedSku = skuIndex;
		
		BillingFlowParams flowParams = BillingFlowParams.i().b("inapp").a(GameDataTables.productIds[skuIndex]).a();
		// the purchase reaches onPurchasesUpdated once the user has paid
		game.billingClient.launchBillingFlow(game.purchaseActivity, flowParams);
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		// Only code 0 leads to consumption, and then every purchase in the list is consumed, which
		// lets the same product be bought again.
		if (responseCode == 0) {
		    for (Purchase purchase : purchases)
			consumePurchase (purchase);
		}
	}
}
