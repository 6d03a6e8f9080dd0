// Stands in for billing-ktx's SkuDetailsResult (com.android.billingclient:billing-ktx, not served
// here): the answer of a SKU details query.
package com.android.billingclient.api

data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)
