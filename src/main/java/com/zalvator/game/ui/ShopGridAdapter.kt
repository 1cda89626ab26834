/*
 * Grid cells of the clothing store: one per visible (product, variant) pair of HypeShopLayout,
 * with (-2, 0) as the "none" entry of the accessory slots. Each cell shows the variant's photo
 * (through HypeShopLayout.photos and ShopKit.bitmap), its label, its price and a check on the
 * piece now selected in the store's category.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

internal class ShopGridAdapter(
    private val visible: List<Pair<Int, Int>>,
    private val activity: Activity,
    private val k: ShopKit,
    private val rows: JSONArray,
) : BaseAdapter() {
    override fun getCount() = visible.size
    override fun getItem(position: Int) = visible[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled cell is reused only when it is a LinearLayout. Its Card tag, set in build,
        // holds the child views, so no lookup is needed.
        val cell = convertView as? LinearLayout ?: build()
        val card = cell.tag as HypeShopLayout.Card
        val (item, variant) = visible[position]
        // The cell is chosen when the category's selected pair [item, variant] equals this cell's
        // pair. A chosen cell gets a red border and shows the check; every other cell gets a faint
        // white border.
        val chosen = HypeShopLayout.selected[HypeShopLayout.category].let { it[0] == item && it[1] == variant }
        cell.background = k.box(ShopKit.c("#CC141821"), 8f,
            if (chosen) 0xFFC93D3D.toInt() else ShopKit.c("#33FFFFFF"))
        card.check.visibility = if (chosen) View.VISIBLE else View.GONE
        // Item -2 is the "none" entry. It has no row in rows, so it returns before any lookup,
        // with no photo and no price. Category 3 takes the feminine "Nenhuma" and the others take
        // "Nenhum".
        if (item == -2) {
            card.image.setImageDrawable(null)
            card.name.text = if (HypeShopLayout.category == 3) "Nenhuma" else "Nenhum"
            card.price.text = ""
            return cell
        }
        val product = rows.getJSONObject(item)
        // Label, price and image each come from the variant first and fall back to the product's
        // value.
        val piece: JSONObject = product.getJSONArray("variants").getJSONObject(variant)
        card.name.text = piece.optString("label", product.optString("label"))
        // -1 means neither the variant nor the product has a price, which leaves the line empty. A
        // price is grouped the Brazilian way, so 12500 shows as "R$ 12.500".
        val price = piece.optInt("price", product.optInt("price", -1))
        card.price.text = if (price < 0) "" else "R$ " + NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(price)
        val path = piece.optString("image", product.optString("image"))
        // The shared cache is checked by path first. On a miss the bitmap is decoded through
        // k.bitmap and stored; a null decode is not stored, so it is tried again on the next bind.
        // An empty path clears the image.
        val photo = if (path.isEmpty()) null
            else HypeShopLayout.photos.get(path) ?: k.bitmap(path)?.also { HypeShopLayout.photos.put(path, it) }
        card.image.setImageBitmap(photo)
        return cell
    }

    private fun build(): LinearLayout {
        // The cell has a fixed scaled size of 136 by 150. The photo frame takes the height left
        // over from the name and price lines through its weight, and the check sits over the
        // photo's top-end corner.
        val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val name = k.text("", 10f, Color.WHITE, 700).apply { maxLines = 1; gravity = Gravity.CENTER }
        val price = k.text("", 9f, ShopKit.c("#A1A4AE"), 400).apply { gravity = Gravity.CENTER }
        val check = k.checkIcon()
        val frame = FrameLayout(activity)
        frame.addView(image, FrameLayout.LayoutParams(-1, -1))
        frame.addView(check, FrameLayout.LayoutParams(k.px(20f), k.px(20f), Gravity.TOP or Gravity.END))
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(k.px(6f), k.px(6f), k.px(6f), k.px(6f))
            layoutParams = AbsListView.LayoutParams(k.px(136f), k.px(150f))
            addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(name, LinearLayout.LayoutParams(-1, k.px(18f)))
            addView(price, LinearLayout.LayoutParams(-1, k.px(14f)))
            tag = HypeShopLayout.Card(image, name, price, check)
        }
    }
}
