package app.ui;

import android.content.Context;

import com.landalor.android.vending.billing.util.Purchase;
import com.landalor.android.vending.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items.
 */
public class Inventory {
	/**
	 * Both maps start empty, so lookups on a fresh inventory return null or empty lists.
	 */
	Inventory(){
		this.skuDetails = new HashMap<String, SkuDetails>();
		this.purchases = new HashMap<String,Purchase>();
	}	
	Map<String,SkuDetails> skuDetails;
	Map<String,Purchase> purchases;
	
	/**
	 * Returns the purchase recorded for an in-app product.
	 * @param sku The sku of the item.
	 * @return The purchase for the requested product, or null if there is no such
	 *     purchase.
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku); 
	}
	
    /**
     * Returns the product ids of the purchases of the given item type.
     * @param itemType the item type of the purchases to check for.
     * @return a list of product ids of the purchases of that type.
     */
    List<String> getPurchasedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchases.values()) {
            // A purchase whose item type is null throws here.
            if (p.getItemType().equals(itemType)) {
                result.add(p.getProductId());
            }
        }
        return result;
    }
    
    /**
     * The detail is also handed to InappHelper. Details with the same product id replace one
     * another.
     */
    void addSkuDetails(SkuDetails details){
    	InappHelper.putSkuDetails(details);
    	skuDetails.put(details.getProductId(), details);
    }
    
    /**
     * The purchase is recorded in InappHelper with the flag false, then keyed locally by product
     * id. A later purchase of the same product replaces the earlier one.
     */
    void addPurchase(Context ctx,Purchase purchase){
    	InappHelper.addPurchase(ctx,purchase,false);
    	purchases.put(purchase.getProductId(), purchase);
    	
    }
    
    /**
     * Only ad-free purchases are returned; others are skipped.
     */
    public List<Purchase> getPurchasedItems(){
    	List<Purchase> itemsInappHelper = new ArrayList<Purchase>();
    	for(Purchase p : purchases.values()){
    		if(p.isAdFree()){
    			itemsInappHelper.add(p);
    		}
    	}
    	return itemsInappHelper;
    }
}
