/*
 * Checks how product codes map to product classes and enum values, and how ProductList keeps its
 * primary and secondary slots. Codes 0x0100 to 0x0103 build Bf400Product, Bf200Product,
 * Bf100Product and TailgateAudioProduct, in the same order as the enum's values. An unknown code
 * gives null from the enum lookup but a Bf400Product from the factory.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.zalnedex.connect.product.Bf100Product;
import com.zalnedex.connect.product.Bf200Product;
import com.zalnedex.connect.product.Bf400Product;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.product.ProductFactory;
import com.zalnedex.connect.product.ProductFactory.ProductId;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.product.TailgateAudioProduct;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductLookupTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void serveVersions() {
        App.serveVersions();
    }

    @Test
    public void eachCodeBuildsItsProductAndUnknownCodesGiveNoneOrUnknown() {
        List<Class<?>> classes = List.of(Bf400Product.class, Bf200Product.class, Bf100Product.class, TailgateAudioProduct.class);
        for (int i = 0; i < classes.size(); i++) {
            // Code 0x0100 plus i must match the i-th enum value, so reordering the enum breaks the
            // code lookup.
            Product product = ProductFactory.createFromId(0x0100 + i, context);
            assertSame(classes.get(i), product.getClass());
            assertSame(ProductId.values()[i], ProductId.fromCode(product.getProductCode()));
        }
        assertNull(ProductId.fromCode(0x0104));
        // The factory falls back to Bf400Product for 0x0104 even though the enum has no entry for
        // it.
        assertSame(Bf400Product.class, ProductFactory.createFromId(0x0104, context).getClass());
        assertSame(Product.Source.FM, Product.Source.fromCode(5));
        // Source codes outside the known set give UNKNOWN rather than null.
        assertSame(Product.Source.UNKNOWN, Product.Source.fromCode(7));
    }

    @Test
    public void productSlotsAppendPastTheEndAndShiftOnRemove() {
        ProductList list = new ProductList();
        Product primary = new Bf400Product(context);
        Product secondary = new Bf200Product(context);
        list.setProduct(primary, 0);
        // Index 5 is past the end of a one-item list, so the product is appended and becomes the
        // secondary.
        list.setProduct(secondary, 5);
        assertSame(secondary, list.getSecondary());
        // A read past the end returns null rather than throwing.
        assertNull(list.getProduct(2));
        Product other = new Bf100Product(context);
        // Setting index 0 again replaces the primary; removing it shifts the secondary down into
        // slot 0 and leaves slot 1 empty.
        list.setProduct(other, 0);
        assertSame(other, list.getPrimary());
        list.removeProduct(0);
        assertSame(secondary, list.getPrimary());
        assertNull(list.getSecondary());
    }
}
