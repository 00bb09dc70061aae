/*
 * Maps numeric product codes to Product subclasses: ProductId pairs each known code with a
 * constant, and create builds the matching class, whose constructor starts its firmware-version
 * fetch.
 */
package com.zalnedex.connect.product;

import android.content.Context;

public class ProductFactory
{

    public enum ProductId {
        _BF400(0x0100),
        _BF200(0x0101),
        _BF100(0x0102),
        _TGT_AUDIO(0x0103);

        /**
         * Stored as a short and widened when fromCode compares it with an int, so an int such as
         * 0x10100 matches nothing even though its low 16 bits are 0x0100.
         */
        public final short code;

        ProductId(int i) {
            this.code  = (short)i;
        }

        public static ProductId fromCode(int productCode) {
            for (ProductId item : ProductId.values()) {
                if (item.code == productCode) {
                    return item;
                }
            }

            return null;
        }
    }

    public static Product createFromId( int productCode, Context ctx ) {
        // An unknown code gives null here, and create is handed the default product's id instead.
        ProductId id = ProductId.fromCode(productCode);

        return create(id == null ? ProductId._BF400 : id, ctx);
    }



    public static Product create(ProductId id, Context ctx)
    {
        Product p;

        // A null id throws NullPointerException at this switch. Each of the four constants has its
        // own case, and default builds a BF400 for any constant not listed.
        switch (id)
        {

            case _BF400:
                p = new Bf400Product(ctx);
                break;
            case _BF200:
                p = new Bf200Product(ctx);
                break;
            case _BF100:
                p = new Bf100Product(ctx);
                break;
            case _TGT_AUDIO:
                p = new TailgateAudioProduct(ctx);
                break;

            default:
                p = new Bf400Product(ctx);
                break;
        }

        return p;
    }
}
