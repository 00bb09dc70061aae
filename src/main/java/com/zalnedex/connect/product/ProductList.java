/*
 * Keeps connected products by slot, with index 0 as primary and index 1 as secondary, and returns
 * null for a slot that is not filled.
 */
package com.zalnedex.connect.product;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ProductList
{
    private List<Product> products = new ArrayList<>();

    public Product getPrimary()
    {
        return getProduct(0);
    }

    public Product getProduct(int i)
    {
        return products.size() > i ? products.get(i) : null;
    }

    public Product getSecondary()
    {
        return getProduct(1);
    }

    /**
     * Later products shift down, so removing index 0 makes the secondary product primary.
     */
    public void removeProduct(int i)
    {
        Log.v("Connected Products Size", String.valueOf(products.size()));
        products.remove(i);
    }

    public void clear()
    {
        products.clear();
    }

    /**
     * Past the end, p is appended rather than placed at i: on an empty list, setProduct(p, 1)
     * stores p at index 0, where getPrimary finds it.
     */
    public void setProduct(Product p, int i)
    {
        if (products.size() > i)
        {
            products.set(i, p);
        }

        else
        {
            products.add(p);
        }

        Log.v("Connected Products Size", String.valueOf(products.size()));

    }
}
