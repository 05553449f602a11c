package com.dranoto.asset.ixritra.ui.items;

/**
 * The card chosen for the current order, kept by IxriTraUiEngine; nothing fills it in yet.
 */
public class CreditCardItem {
    public CreditCardItem(){}
}
