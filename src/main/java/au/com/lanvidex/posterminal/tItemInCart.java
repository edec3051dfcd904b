package au.com.lanvidex.posterminal;

//this is the same product with quantity
class tItemInCart extends tProduct {
    /**
     * How many units of this product are in the cart. The product fields are inherited.
     */
    int qty;
    tItemInCart(int q)
    {
        qty = q;
    }
}
