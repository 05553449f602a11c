// Part of the server replacement (stubs/server): the store server. Everything is kept in memory
// and built from the requests it gets: customers, addresses, carts with their products and
// variations, totals with vouchers, referral rewards, shipping and tax, orders with their history
// and status, stores near a point; the catalogue comes from catalogue.json. It also answers the
// older store paths (banners, feedback mail), the account calls, the notification and tracking
// service (IMP) and the place-name service.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class StoreServer {
    static final class Customer {
        int id;
        String email, firstname = "", lastname = "", telephone = "", password, birthdate = "";
        int newsletter, marketId;
        String referralCode;
    }

    static final class Line {
        int id, productId, quantity, amount, extraPage;
        String bookId, sku, option;
        boolean includeTax;
    }

    static final class Order {
        int id;
        String email, deviceId;
        final List<Line> lines = new ArrayList<>();
        int orderStatusId = 0; // 0 cart, 1 pending payment, 2 processing (placed)
        boolean paid;
        String paymentCode, shippingTag = "", shippingType = "", voucher = "", referralCode = "", date = "";
        int addressId, marketId;
        JsonObject totals;
    }

    private final Catalogue catalogue;
    /** The print server, whose state of each book gives the book codes (set by StubServers). */
    PrintServer print;
    /** Base URL of this server, e.g. http://127.0.0.1:PORT/ (set by StubServers). */
    String baseUrl;
    private int nextId = 100;
    final Map<String, Customer> customers = new LinkedHashMap<>();
    final Map<Integer, JsonObject> addresses = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final List<JsonObject> mails = new ArrayList<>();
    final Map<String, JsonArray> notifications = new LinkedHashMap<>();
    final Map<String, JsonObject> deviceProjects = new LinkedHashMap<>();

    StoreServer(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    synchronized Http handle(Http h) throws IOException {
        String route = h.path.equals("store/index.php") ? "route:" + h.query.getOrDefault("route", "") : h.path;
        if (route.endsWith("/") && !route.equals("get_location_names/")) route = route.substring(0, route.length() - 1);
        if (route.startsWith("files/")) {
            byte[] f = Catalogue.file(route.substring(6));
            return f == null ? h.error(404, "no such file") : h.sendBytes(200, route.endsWith(".json") ? "application/json" : "image/png", f);
        }
        if (route.startsWith("dev/user/")) return user(h, route.substring(9));
        if (route.startsWith("muveelife/")) return user(h, route.substring(10));
        JsonObject r = h.json();
        switch (route) {
            // cart
            case "api/v2/cart/create": return createCart(h, r);
            case "api/v2/cart/add": return addLine(h, r, false);
            case "api/v2/cart/update": return addLine(h, r, true);
            case "api/v2/cart/delete": return deleteLine(h, r);
            case "api/v2/cart/products": return cartProducts(h, r);
            case "api/v2/cart/total": return total(h, r, false);
            case "api/v2/cart/variations": return variations(h, r);
            case "api/v2/cart/shipping-methods": return shippingMethods(h, r);
            case "api/v2/cart/finalize": return total(h, r, true);
            case "api/v2/cart/payment-postback": return postBack(h, r);
            case "api/v2/payment/stripe-key": return stripeKey(h);
            case "api/v2/payment/stripe": return stripePayment(h, r);
            case "api/v2/referral": return referral(h, r);
            // orders
            case "api/v2/order/eta": return eta(h, r);
            case "api/v2/orders": return orderList(h, r);
            case "api/v2/orders/history": return orderHistory(h, r);
            case "api/v2/orders/status": return results(h, catalogue.array("orderStatuses"));
            // stores, addresses, countries
            case "api/v2/stores/nearest": return nearestStores(h, r);
            case "api/v2/address/list": return addressList(h, Http.str(r, "email", ""));
            case "api/get-address.php": return also(addressList(h, Http.str(r, "email", "")), "results", "addresses");
            case "api/v2/address/add": case "route:account/address/add": return saveAddress(h, r, false);
            case "api/v2/address/edit": case "route:account/address/edit": return saveAddress(h, r, true);
            case "api/v2/address/delete": return deleteAddress(h, r);
            case "api/v2/countries": case "api/get-country.php": return countries(h);
            case "api/v2/regions": return regions(h, r);
            case "api/get-region.php": return also(regions(h, r), "results", "regions");
            // customer and market
            case "api/v2/customer": case "api/get-customer.php": return customer(h, r);
            case "api/v2/customer/edit": case "route:account/edit": return editCustomer(h, r);
            case "api/v2/customer/password": case "route:account/password": return password(h, r);
            case "api/v2/customer/register": return register(h, r);
            case "api/v2/customer/forgotten": return customers.containsKey(key(r)) ? h.send(new JsonObject()) : h.error(404, "not registered");
            case "api/v2/customer/delete": return deleteCustomer(h, r);
            case "api/v2/customer/market": return market(h, r);
            case "api/v2/markets": return results(h, catalogue.array("markets"));
            // catalogue and content
            case "api/v2/products": case "api/v2/categories": return products(h, r);
            case "api/v2/products/default": return defaultProduct(h, r);
            case "api/v2/static-pages": return results(h, staticPages(Http.num(r, "marketId", 0)));
            case "api/v2/banners": case "api/banner.php": return banners(h, r);
            case "api/v2/templates": return listTemplates(h, r);
            case "api/v2/templates/get": return getTemplate(h, r);
            case "api/mail.php": mails.add(r); return h.send(new JsonObject());
            case "api/get_order.php": return legacyOrders(h, r);
            // notifications and tracking (IMP)
            case "api/imp/notifications": return h.send(wrap("data", notifications.getOrDefault(Http.str(r, "deviceId", ""), new JsonArray())));
            case "api/imp/project/update": case "api/imp/project/delete": case "api/imp/story/update": case "api/imp/device/update": return impRecord(h, route, r);
            case "api/imp/notification/track": return impTrack(h, r);
            // place names
            case "get_location_names/": return placeName(h, r);
            default: return h.error(404, "no such path: " + h.path);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String key(JsonObject r) {
        return Http.str(r, "email", "").trim().toLowerCase(Locale.ROOT);
    }

    private int newId() {
        return nextId++;
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    /** The account service (AccountServiceImpl) reads some lists under other names. */
    private static Http also(Http h, String name, String alias) {
        JsonObject o = h.lastJson();
        if (o != null && o.has(name)) o.add(alias, o.get(name));
        return h;
    }

    private static Http results(Http h, JsonElement value) {
        return h.send(wrap("results", value));
    }

    private Order order(JsonObject r) {
        return orders.get(Http.num(r, "orderId", -1));
    }

    private JsonObject product(int id) {
        return catalogue.find("products", "id", String.valueOf(id));
    }

    private static String today(int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, plusDays);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.getTime());
    }

    private void notify(String deviceId, String name, String subject, String message, String reference) {
        if (deviceId == null || deviceId.isEmpty()) return;
        JsonObject n = new JsonObject();
        n.addProperty("action", "history");
        n.addProperty("emailNotification", false);
        n.addProperty("message", message);
        n.addProperty("name", name);
        n.addProperty("notificationPillar", "order");
        n.addProperty("pillar", 1);
        n.addProperty("pillarType", 1);
        n.addProperty("priority", 1);
        n.addProperty("pushNotification", true);
        n.addProperty("reference", reference);
        n.addProperty("subject", subject);
        JsonObject item = new JsonObject();
        item.add("notification", n);
        item.addProperty("sentAt", System.currentTimeMillis());
        notifications.computeIfAbsent(deviceId, k -> new JsonArray()).add(item);
    }

    // ---------------------------------------------------------------- cart

    private Http createCart(Http h, JsonObject r) {
        Order o = new Order();
        o.id = newId();
        o.email = key(r);
        o.deviceId = Http.str(r, "deviceId", "");
        Customer c = customers.get(o.email);
        o.marketId = c != null ? c.marketId : catalogue.market(0).get("marketId").getAsInt();
        orders.put(o.id, o);
        JsonObject out = new JsonObject();
        out.addProperty("orderId", o.id);
        return h.send(out);
    }

    private JsonArray cartItems(Order o) {
        JsonArray items = new JsonArray();
        for (Line l : o.lines) {
            JsonObject i = new JsonObject();
            i.addProperty("id", l.id);
            i.addProperty("productId", l.productId);
            i.addProperty("bookId", l.bookId);
            // price of one unit (a copy of a book, one print of a set), extra pages included (the cart shows them apart)
            i.addProperty("price", Http.round2(linePrice(l, null) / (l.quantity * l.amount)));
            i.addProperty("extraPage", l.extraPage);
            i.addProperty("extraCostPerPage", Http.dbl(product(l.productId), "extraPagePrice", 0));
            items.add(i);
        }
        return items;
    }

    private Http addLine(Http h, JsonObject r, boolean update) {
        Order o = order(r);
        if (o == null || o.orderStatusId > 0) return h.error(404, "no open cart " + Http.num(r, "orderId", -1));
        JsonObject p = catalogue.find("products", "sku", Http.str(r, "sku", ""));
        if (p == null) return h.error(400, "unknown sku " + Http.str(r, "sku", ""));
        Line l = null;
        if (update) {
            for (Line x : o.lines) if (x.id == Http.num(r, "orderProductId", -1)) l = x;
            if (l == null) return h.error(404, "no such cart product");
        } else {
            l = new Line();
            l.id = newId();
            o.lines.add(l);
        }
        l.productId = p.get("id").getAsInt();
        l.sku = p.get("sku").getAsString();
        l.bookId = Http.str(r, "bookId", "");
        l.quantity = Math.max(1, Http.num(r, "quantity", 1));
        l.amount = Math.max(1, Http.num(r, "amount", 1));
        l.extraPage = Math.max(0, Http.num(r, "extraPage", 0));
        l.includeTax = Http.num(r, "includeTax", 1) == 1;
        return results(h, cartItems(o));
    }

    private Http deleteLine(Http h, JsonObject r) {
        Order o = order(r);
        if (o == null || o.orderStatusId > 0) return h.error(404, "no open cart");
        int id = Http.num(r, "orderProductId", -1);
        if (!o.lines.removeIf(l -> l.id == id)) return h.error(404, "no such cart product");
        return h.send(new JsonObject());
    }

    private Http cartProducts(Http h, JsonObject r) {
        Order o = order(r);
        if (o == null) return h.error(404, "no such order");
        JsonArray out = new JsonArray();
        for (Line l : o.lines) {
            JsonObject i = new JsonObject();
            i.addProperty("id", l.id);
            i.addProperty("bookId", l.bookId);
            i.addProperty("bookCode", "0");
            i.addProperty("bookStatus", o.paid ? "paid" : "new");
            i.addProperty("orderStatusId", o.orderStatusId);
            i.addProperty("quantity", l.quantity);
            out.add(i);
        }
        return results(h, out);
    }

    /** The product's price for an amount: the pack whose multiplier is the amount, else the first price per unit. */
    private double unitPrice(JsonObject p, int amount) {
        JsonArray prices = p.getAsJsonObject("payment").getAsJsonArray("prices");
        for (JsonElement e : prices) {
            JsonObject price = e.getAsJsonObject();
            if (price.has("pack") && Http.num(price.getAsJsonObject("pack"), "multiplier", 0) == amount) {
                return Http.dbl(price, "price", 0);
            }
        }
        return Http.dbl(prices.get(0).getAsJsonObject(), "price", 0) * amount;
    }

    private JsonArray options(JsonObject p) {
        return p.has("variations") ? p.getAsJsonArray("variations") : new JsonArray();
    }

    /** A request item's quantity: for a delivery, the sum over its address entries; else its own (null: the line's). */
    private static int quantity(Line l, JsonObject item) {
        if (item == null) return l.quantity;
        if (!item.has("addresses") || item.getAsJsonArray("addresses").size() == 0) return Http.num(item, "quantity", l.quantity);
        int quantity = 0;
        for (JsonElement a : item.getAsJsonArray("addresses")) quantity += Http.num(a.getAsJsonObject(), "quantity", 0);
        return quantity;
    }

    /** Price of one cart line for a quantity and option (null: the line's own). */
    private double linePrice(Line l, JsonObject item) {
        JsonObject p = product(l.productId);
        int quantity = quantity(l, item);
        int amount = item != null ? Http.num(item, "amount", l.amount) : l.amount;
        String option = item != null ? Http.str(item, "option", l.option) : l.option;
        double unit = unitPrice(p, amount) + l.extraPage * Http.dbl(p, "extraPagePrice", 0);
        for (JsonElement e : options(p)) {
            JsonObject opt = e.getAsJsonObject();
            if (option != null && option.equals(Http.str(opt, "value", null))) unit += Http.dbl(opt, "price", 0);
        }
        return unit * quantity;
    }

    private Http variations(Http h, JsonObject r) {
        Order o = order(r);
        if (o == null) return h.error(404, "no such order");
        JsonArray types = new JsonArray();
        JsonArray items = new JsonArray();
        for (JsonElement e : r.has("items") ? r.getAsJsonArray("items") : new JsonArray()) {
            int id = Http.num(e.getAsJsonObject(), "id", -1);
            for (Line l : o.lines) {
                if (l.id != id) continue;
                JsonArray opts = new JsonArray();
                for (JsonElement oe : options(product(l.productId))) {
                    JsonObject opt = oe.getAsJsonObject().deepCopy();
                    opts.add(opt);
                    boolean known = false;
                    for (JsonElement t : types) known |= t.getAsJsonObject().get("type").getAsString().equals(opt.get("type").getAsString());
                    if (!known) {
                        JsonObject t = new JsonObject();
                        t.add("type", opt.get("type"));
                        t.addProperty("name", Http.str(opt, "typeName", opt.get("type").getAsString()));
                        types.add(t);
                    }
                }
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                item.add("options", opts);
                items.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("method", Http.str(r, "method", ""));
        out.add("types", types);
        out.add("items", items);
        return h.send(out);
    }

    /** The shipping method of the type the app sends (its "tag" is the label the list shows). */
    private JsonObject shippingMethod(String type) {
        return type == null ? null : catalogue.find("shippingMethods", "type", type);
    }

    private Http shippingMethods(Http h, JsonObject r) {
        Order o = order(r);
        if (o == null) return h.error(404, "no such order");
        JsonObject address = addresses.get(Http.num(r, "addressId", -1));
        int marketId = o.marketId;
        if (address != null) {
            JsonObject country = catalogue.find("countries", "id", String.valueOf(address.get("countryId").getAsInt()));
            if (country != null) marketId = country.get("marketId").getAsInt();
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : catalogue.inMarket("shippingMethods", marketId)) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("deliveryDate", today(Http.num(m, "days", 5)));
            m.remove("days");
            m.remove("marketIds");
            out.add(m);
        }
        return h.send(wrap("shippingMethods", out));
    }

    /** Cart totals for a CartQuery; with finalize, the order keeps them and waits for payment. */
    private Http total(Http h, JsonObject r, boolean finalize) {
        Order o = order(r);
        if (o == null) return h.error(404, "no such order");
        if (finalize && o.paid) {
            JsonObject paid = new JsonObject();
            paid.addProperty("orderId", o.id);
            paid.addProperty("paid", true);
            return h.send(400, paid);
        }
        if (o.orderStatusId > 1) return h.error(409, "order already placed");
        JsonObject market = catalogue.market(Http.num(r, "marketId", o.marketId));
        double subTotal = 0, extraPages = 0;
        JsonArray items = new JsonArray();
        List<JsonObject> requested = new ArrayList<>();
        if (r.has("items")) for (JsonElement e : r.getAsJsonArray("items")) requested.add(e.getAsJsonObject());
        for (Line l : o.lines) {
            JsonObject item = null;
            for (JsonObject q : requested) if (Http.num(q, "id", -1) == l.id) item = q;
            double price = linePrice(l, item);
            // add-ons sent per delivery address
            if (item != null && item.has("addresses")) {
                for (JsonElement ae : item.getAsJsonArray("addresses")) {
                    JsonObject a = ae.getAsJsonObject();
                    if (!a.has("addOns")) continue;
                    for (JsonElement add : a.getAsJsonArray("addOns")) {
                        JsonObject addOn = add.getAsJsonObject();
                        JsonObject ap = product(Http.num(addOn, "productId", -1));
                        if (ap != null) price += unitPrice(ap, Math.max(1, Http.num(addOn, "amount", 1))) * Math.max(1, Http.num(addOn, "quantity", 1));
                    }
                }
            }
            int amount = item != null ? Http.num(item, "amount", l.amount) : l.amount;
            int units = quantity(l, item) * amount;
            if (finalize && item != null) {
                l.quantity = quantity(l, item);
                l.amount = Http.num(item, "amount", l.amount);
                l.option = Http.str(item, "option", l.option);
            }
            extraPages += l.extraPage * Http.dbl(product(l.productId), "extraPagePrice", 0) * quantity(l, item);
            subTotal += price;
            JsonObject out = new JsonObject();
            out.addProperty("id", l.id);
            // the price of one unit, as the app multiplies it by the quantity times the amount
            out.addProperty("basePrice", units > 0 ? linePrice(l, item) / units : 0);
            items.add(out);
        }
        // voucher
        String voucher = Http.str(r, "voucher", "");
        double coupon = 0;
        String discount = "";
        JsonObject v = voucher.isEmpty() ? null : catalogue.find("vouchers", "code", voucher);
        if (v != null && subTotal >= Http.dbl(v, "minTotal", 0)) {
            boolean percent = "percent".equals(Http.str(v, "type", ""));
            coupon = percent ? subTotal * Http.dbl(v, "value", 0) / 100.0 : Math.min(subTotal, Http.dbl(v, "value", 0));
            discount = percent ? Http.str(v, "value", "0") + "%" : Http.str(v, "value", "0");
        } else {
            voucher = "";
        }
        // referral: another customer's code
        String referralCode = Http.str(r, "referralCode", "");
        double referral = validReferral(referralCode, o.email) ? Http.dbl(catalogue.data, "referralReward", 0) : 0;
        // shipping
        String shipping = Http.str(r, "shipping", "");
        String shippingType = Http.str(r, "shippingType", "");
        JsonObject method = shippingMethod(shippingType);
        double shippingCost = "dth".equals(shipping) && method != null ? Http.dbl(method, "value", 0) : 0;
        // tax: the market's rate, included in prices or added
        double taxRate = Http.dbl(market, "taxRate", 0);
        boolean included = Http.bool(market, "pricesIncludeTax", true);
        boolean taxShipping = Http.bool(market, "taxShipping", true);
        double cartTotal = Math.max(0, subTotal - coupon);
        double taxable = cartTotal + (taxShipping ? shippingCost : 0);
        double tax = included ? taxable - taxable / (1 + taxRate / 100.0) : taxable * taxRate / 100.0;
        double grand = Math.max(0, cartTotal + shippingCost + (included ? 0 : tax) - referral);

        JsonObject t = new JsonObject();
        t.addProperty("orderId", o.id);
        t.addProperty("email", o.email);
        t.addProperty("env", Http.str(r, "env", "prod"));
        t.addProperty("shipping", shipping);
        t.addProperty("shippingType", shippingType);
        t.addProperty("voucher", voucher);
        if (!finalize) t.addProperty("referralReward", Http.round2(referral));
        t.addProperty("cartSubTotal", Http.round2(subTotal));
        t.addProperty("extraPageTotal", Http.round2(extraPages));
        t.addProperty("shippingCostTotal", Http.round2(shippingCost));
        t.addProperty("taxRate", taxRate);
        t.addProperty("taxShipping", taxShipping);
        t.addProperty("taxTotal", Http.round2(tax));
        t.addProperty("discount", discount);
        t.addProperty("couponTotal", Http.round2(coupon));
        t.addProperty("cartTotal", Http.round2(cartTotal));
        t.addProperty("grandTotal", Http.round2(grand));
        if (!finalize) {
            t.add("items", items);
            return h.send(t);
        }
        o.orderStatusId = 1;
        o.paymentCode = Http.str(r, "paymentCode", "");
        o.shippingTag = shipping;
        o.shippingType = shippingType;
        o.voucher = voucher;
        o.referralCode = referral > 0 ? referralCode : "";
        o.addressId = Http.num(r, "addressId", 0);
        o.marketId = market.get("marketId").getAsInt();
        if (!Http.str(r, "deviceId", "").isEmpty()) o.deviceId = Http.str(r, "deviceId", "");
        o.totals = t.deepCopy();
        o.totals.addProperty("referralReward", Http.round2(referral));
        t.addProperty("paymentMethod", o.paymentCode);
        return h.send(t);
    }

    private boolean validReferral(String code, String ownEmail) {
        if (code == null || code.isEmpty()) return false;
        for (Customer c : customers.values()) {
            if (code.equalsIgnoreCase(c.referralCode)) return !c.email.equals(ownEmail);
        }
        return false;
    }

    private Http place(Http h, Order o) {
        o.orderStatusId = 2;
        JsonObject method = shippingMethod(o.shippingType);
        o.date = today(method != null ? Http.num(method, "days", 5) : 3);
        notify(o.deviceId, "Order " + o.id, "Order placed", "Your order " + o.id + " has been placed.", String.valueOf(o.id));
        JsonObject out = new JsonObject();
        out.addProperty("date", o.date);
        return h.send(out);
    }

    /** Pay-in-store / cash-on-pickup result: a successful postback places a finalized order. */
    private Http postBack(Http h, JsonObject r) {
        Order o = order(r);
        if (o == null) return h.error(404, "no such order");
        if (o.orderStatusId != 1) return h.error(409, "order is not finalized");
        if (!Http.bool(r, "success", false)) return h.error(402, "payment failed");
        if ("stripe".equals(Http.str(r, "paymentCode", o.paymentCode))) return h.error(402, "unpaid");
        o.paymentCode = Http.str(r, "paymentCode", o.paymentCode);
        return place(h, o);
    }

    private Http stripeKey(Http h) {
        JsonObject k = new JsonObject();
        k.addProperty("publishableKey", "pk_local_stand_in");
        return results(h, k);
    }

    /**
     * Card payment. The card itself is taken by the billing stand-in (stubs/java com.stripe), which
     * answers unpaid and so never hands the app a payment method; without a confirmed payment
     * method this answers 402 unpaid.
     */
    private Http stripePayment(Http h, JsonObject r) {
        Order o = order(r);
        if (o == null) return h.error(404, "no such order");
        if (o.orderStatusId != 1) return h.error(409, "order is not finalized");
        if (!Http.bool(r, "paymentConfirm", false) || Http.str(r, "paymentMethodId", "").isEmpty()) {
            return h.error(402, "unpaid");
        }
        o.paid = true;
        o.paymentCode = "stripe";
        return place(h, o);
    }

    private Http referral(Http h, JsonObject r) {
        JsonObject out = new JsonObject();
        out.addProperty("valid", validReferral(Http.str(r, "code", ""), key(r)));
        return h.send(out);
    }

    // ---------------------------------------------------------------- orders

    /** Delivery estimate of an order from its shipping method: "in N days" and "on <date>". */
    private Http eta(Http h, JsonObject r) {
        Order o = order(r);
        if (o == null) return h.error(404, "no such order");
        JsonObject method = shippingMethod(o.shippingType);
        int days = method != null ? Http.num(method, "days", 5) : 3;
        JsonObject duration = new JsonObject();
        duration.addProperty("value", days + (days == 1 ? " day" : " days"));
        duration.addProperty("adverb", "in");
        JsonObject date = new JsonObject();
        date.addProperty("value", today(days));
        date.addProperty("adverb", "on");
        JsonObject out = new JsonObject();
        out.addProperty("message", "Estimated delivery ");
        out.add("duration", duration);
        out.add("date", date);
        return h.send(out);
    }

    private List<Order> placed(String email) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) if (o.email.equals(email) && o.orderStatusId >= 2) out.add(o);
        return out;
    }

    private Http orderList(Http h, JsonObject r) {
        JsonArray list = new JsonArray();
        for (Order o : placed(key(r))) {
            for (Line l : o.lines) {
                JsonObject i = new JsonObject();
                i.addProperty("orderId", o.id);
                i.addProperty("bookId", l.bookId);
                i.addProperty("bookStatus", o.paid ? "paid" : "placed");
                i.addProperty("bookStatusCode", 1);
                i.addProperty("paymentStatus", o.paid ? "paid" : "pay in store");
                i.addProperty("paymentStatusCode", o.paid ? 1 : 0);
                list.add(i);
            }
        }
        return h.send(wrap("Orders", list));
    }

    private String statusName(int id) {
        JsonObject s = catalogue.find("orderStatuses", "id", String.valueOf(id));
        return s != null ? s.get("name").getAsString() : String.valueOf(id);
    }

    private Http orderHistory(Http h, JsonObject r) {
        int only = Http.num(r, "orderId", 0);
        JsonArray out = new JsonArray();
        for (Order o : placed(key(r))) {
            if (only != 0 && o.id != only) continue;
            JsonObject t = o.totals;
            JsonObject res = new JsonObject();
            res.addProperty("orderId", o.id);
            res.addProperty("orderStatusId", o.orderStatusId);
            res.addProperty("displayDate", o.date);
            res.addProperty("subTotal", Http.dbl(t, "cartSubTotal", 0));
            res.addProperty("tax", Http.dbl(t, "taxTotal", 0));
            res.addProperty("shippingCost", Http.dbl(t, "shippingCostTotal", 0));
            JsonObject method = shippingMethod(o.shippingType);
            boolean pickUp = o.shippingTag.equals("pis") || o.shippingTag.equals("cop");
            // the app tells a pick-up by this name of its shipping rate
            res.addProperty("shippingMethod", pickUp ? "Pis Shipping Rate" : method != null ? Http.str(method, "name", "") : o.shippingTag);
            res.addProperty("voucher", o.voucher);
            res.addProperty("voucherAmount", Http.dbl(t, "couponTotal", 0));
            res.addProperty("referralReward", Http.dbl(t, "referralReward", 0));
            res.addProperty("grandTotal", Http.dbl(t, "grandTotal", 0));
            JsonObject a = addresses.get(o.addressId);
            if (pickUp) {
                // a pick-up order's address is its store's, under the store's name
                JsonObject store = catalogue.find("stores", "storeId", String.valueOf(o.addressId));
                a = store == null ? null : store.deepCopy();
                if (a != null) {
                    a.add("firstname", store.get("name"));
                    a.addProperty("lastname", "");
                    a.addProperty("postcode", "");
                }
            }
            if (a != null) {
                JsonObject sa = new JsonObject();
                for (String k : new String[]{"firstname", "lastname", "address1", "address2", "city", "postcode", "country"}) sa.add(k, a.get(k));
                res.add("shippingAddress", sa);
            }
            JsonArray books = new JsonArray();
            for (Line l : o.lines) {
                JsonObject p = product(l.productId);
                JsonObject b = new JsonObject();
                b.addProperty("bookId", l.bookId);
                int code = print.bookCode(l.bookId);
                b.addProperty("bookCode", code);
                b.addProperty("title", Http.str(p, "name", ""));
                b.addProperty("quantity", l.quantity);
                b.addProperty("amount", l.amount);
                b.addProperty("total", Http.round2(linePrice(l, null)));
                String status = statusName(code == PrintServer.SHIPPED ? 3 : o.orderStatusId);
                b.addProperty("status", status);
                b.addProperty("displayStatus", status);
                b.addProperty("colorCode", code == PrintServer.SHIPPED ? "#1565C0" : "#2E7D32");
                b.addProperty("coverPreview", "");
                JsonObject bp = new JsonObject();
                bp.add("id", p.get("id"));
                bp.add("name", p.get("name"));
                bp.add("sku", p.get("sku"));
                bp.add("printType", p.get("printType"));
                bp.addProperty("preview", Http.str(p, "thumbnail", ""));
                b.add("product", bp);
                books.add(b);
            }
            res.add("orders", books);
            out.add(res);
        }
        return results(h, out);
    }

    // ---------------------------------------------------------------- stores, addresses, countries

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Http nearestStores(Http h, JsonObject r) {
        double lat = Http.dbl(r, "latitudeFrom", 0), lng = Http.dbl(r, "longitudeFrom", 0);
        boolean miles = "m".equalsIgnoreCase(Http.str(r, "distanceUnit", "k"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : catalogue.array("stores")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            double d = km(lat, lng, s.get("lat").getAsDouble(), s.get("lng").getAsDouble());
            s.addProperty("distance", Http.round2(miles ? d / 1.609344 : d));
            s.addProperty("distanceUnit", miles ? "m" : "k");
            s.remove("lat");
            s.remove("lng");
            list.add(s);
        }
        list.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return h.send(wrap("stores", out));
    }

    private Http addressList(Http h, String email) {
        JsonArray out = new JsonArray();
        String k = email.trim().toLowerCase(Locale.ROOT);
        for (JsonObject a : addresses.values()) {
            if (a.get("email").getAsString().equals(k)) {
                JsonObject copy = a.deepCopy();
                copy.remove("email");
                out.add(copy);
            }
        }
        return results(h, out);
    }

    private Http saveAddress(Http h, JsonObject r, boolean edit) {
        String email = key(r);
        if (!customers.containsKey(email)) return h.error(404, "not registered");
        JsonObject country = catalogue.find("countries", "id", Http.str(r, "country_id", "-1"));
        if (country == null) return h.error(400, "unknown country");
        for (String f : new String[]{"firstname", "lastname", "address_1", "city"}) {
            if (Http.str(r, f, "").trim().isEmpty()) return h.error(400, f + " is required");
        }
        JsonObject a;
        if (edit) {
            a = addresses.get(Http.num(r, "address_id", -1));
            if (a == null || !a.get("email").getAsString().equals(email)) return h.error(404, "no such address");
        } else {
            a = new JsonObject();
            a.addProperty("addressId", newId());
            a.addProperty("email", email);
        }
        a.addProperty("firstname", Http.str(r, "firstname", ""));
        a.addProperty("lastname", Http.str(r, "lastname", ""));
        a.addProperty("address1", Http.str(r, "address_1", ""));
        a.addProperty("address2", Http.str(r, "address_2", ""));
        a.addProperty("city", Http.str(r, "city", ""));
        a.addProperty("postcode", Http.str(r, "postcode", ""));
        a.add("country", country.get("name"));
        a.add("countryId", country.get("id"));
        a.add("isoCode2", country.get("isoCode2"));
        a.add("isoCode3", country.get("isoCode3"));
        JsonObject region = catalogue.find("regions", "id", Http.str(r, "zone_id", "-1"));
        a.addProperty("state", region != null ? region.get("name").getAsString() : "");
        a.addProperty("stateId", region != null ? region.get("id").getAsInt() : 0);
        a.addProperty("telephone", Http.str(r, "telephone", ""));
        a.addProperty("company", Http.str(r, "company", ""));
        // the account service's spelling of the same address
        a.add("address_id", a.get("addressId"));
        a.add("address_1", a.get("address1"));
        a.add("address_2", a.get("address2"));
        a.add("country_id", a.get("countryId"));
        a.add("state_id", a.get("stateId"));
        addresses.put(a.get("addressId").getAsInt(), a);
        return addressList(h, email);
    }

    private Http deleteAddress(Http h, JsonObject r) {
        JsonObject a = addresses.get(Http.num(r, "address_id", -1));
        if (a == null || !a.get("email").getAsString().equals(key(r))) return h.error(404, "no such address");
        addresses.remove(a.get("addressId").getAsInt());
        return h.send(new JsonObject());
    }

    private Http countries(Http h) {
        return h.send(wrap("countries", catalogue.array("countries")));
    }

    private Http regions(Http h, JsonObject r) {
        int countryId = Http.num(r, "countryId", -1);
        JsonArray out = new JsonArray();
        for (JsonElement e : catalogue.array("regions")) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("countryId").getAsInt() == countryId) {
                JsonObject o = new JsonObject();
                o.add("id", g.get("id"));
                o.add("name", g.get("name"));
                o.add("code", g.get("code"));
                o.add("order", g.get("order"));
                out.add(o);
            }
        }
        return results(h, out);
    }

    // ---------------------------------------------------------------- customer and market

    private JsonObject describe(Customer c) {
        JsonObject o = new JsonObject();
        o.addProperty("customerId", c.id);
        o.addProperty("firstname", c.firstname);
        o.addProperty("lastname", c.lastname);
        o.addProperty("email", c.email);
        o.addProperty("telephone", c.telephone);
        // the app matches the customer's store against the markets' ids
        o.addProperty("storeId", c.marketId);
        o.addProperty("marketId", c.marketId);
        o.addProperty("referral_id", c.referralCode);
        JsonObject message = new JsonObject();
        message.addProperty("share", "Use my code " + c.referralCode + " for a discount on your first order.");
        message.addProperty("social", "Join me with code " + c.referralCode);
        o.add("referralMessage", message);
        o.add("app", catalogue.data.get("app"));
        return o;
    }

    private Http customer(Http h, JsonObject r) {
        Customer c = customers.get(key(r));
        return c == null ? h.error(404, "not registered") : h.send(describe(c));
    }

    private Http editCustomer(Http h, JsonObject r) {
        Customer c = customers.get(key(r));
        if (c == null) return h.error(404, "not registered");
        c.firstname = Http.str(r, "firstname", c.firstname);
        c.lastname = Http.str(r, "lastname", c.lastname);
        c.telephone = Http.str(r, "telephone", c.telephone);
        return h.send(describe(c));
    }

    private Http password(Http h, JsonObject r) {
        Customer c = customers.get(key(r));
        if (c == null) return h.error(404, "not registered");
        String p = Http.str(r, "password", "");
        if (p.length() < 4 || !p.equals(Http.str(r, "confirm", ""))) return h.error(400, "password and confirmation differ or are too short");
        c.password = p;
        return h.send(describe(c));
    }

    private Http register(Http h, JsonObject r) {
        String email = key(r);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return h.error(422, "invalid e-mail");
        if (customers.containsKey(email)) return h.error(400, "e-mail already registered");
        String p = Http.str(r, "password", "");
        if (p.length() < 4 || !p.equals(Http.str(r, "confirm", ""))) return h.error(422, "password and confirmation differ or are too short");
        Customer c = new Customer();
        c.id = newId();
        c.email = email;
        c.firstname = Http.str(r, "firstname", "");
        c.lastname = Http.str(r, "lastname", "");
        c.password = p;
        c.newsletter = Http.num(r, "newsletter", 0);
        c.birthdate = Http.str(r, "birthdate", "");
        c.marketId = catalogue.market(0).get("marketId").getAsInt();
        c.referralCode = UUID.nameUUIDFromBytes(email.getBytes()).toString().substring(0, 8).toUpperCase(Locale.ROOT);
        customers.put(email, c);
        JsonObject out = new JsonObject();
        out.addProperty("customerId", c.id);
        return h.send(out);
    }

    private Http deleteCustomer(Http h, JsonObject r) {
        String email = key(r);
        if (customers.remove(email) == null) return h.error(404, "not registered");
        addresses.values().removeIf(a -> a.get("email").getAsString().equals(email));
        return h.send(new JsonObject());
    }

    private Http market(Http h, JsonObject r) {
        Customer c = customers.get(key(r));
        if (c == null) return h.error(404, "not registered");
        int id = Http.num(r, "marketId", -1);
        if (catalogue.find("markets", "marketId", String.valueOf(id)) == null) return h.error(400, "unknown market");
        c.marketId = id;
        return h.send(new JsonObject());
    }

    /** An OpenCart user record for the older /dev/user/{email} call. */
    private Http user(Http h, String email) {
        Customer c = customers.get(email.trim().toLowerCase(Locale.ROOT).replaceAll("-firebase\\.json$", ""));
        return c == null ? h.error(404, "not registered") : h.send(describe(c));
    }

    /** The older order lookup (get_order.php): a customer's placed order lines, or one order's. */
    private Http legacyOrders(Http h, JsonObject r) {
        String only = Http.str(r, "orderid", "");
        JsonArray lines = new JsonArray();
        for (Order o : placed(key(r))) {
            if (!only.isEmpty() && !only.equals(String.valueOf(o.id))) continue;
            for (Line l : o.lines) {
                JsonObject p = product(l.productId);
                JsonObject x = new JsonObject();
                x.addProperty("BookId", l.bookId);
                x.addProperty("BookName", Http.str(p, "name", ""));
                x.addProperty("Cover", l.option != null ? l.option : "");
                x.addProperty("Email", o.email);
                x.addProperty("Env", "prod");
                x.addProperty("ExtraPage", l.extraPage);
                x.addProperty("OpenCartOrderID", o.id);
                x.addProperty("OrderID", o.id);
                x.addProperty("Quantity", l.quantity);
                x.addProperty("SKU", l.sku);
                x.addProperty("Total", Http.round2(linePrice(l, null)));
                lines.add(x);
            }
        }
        return h.send(wrap("User", lines));
    }

    // ---------------------------------------------------------------- catalogue and content

    private Http products(Http h, JsonObject r) {
        int marketId = Http.num(r, "marketId", 0);
        JsonObject market = catalogue.market(marketId);
        JsonArray products = new JsonArray();
        for (JsonElement e : catalogue.inMarket("products", market.get("marketId").getAsInt())) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.remove("marketIds");
            p.remove("variations");
            p.remove("extraPagePrice");
            products.add(p);
        }
        JsonObject out = new JsonObject();
        out.addProperty("baseUrl", baseUrl + "files/");
        out.add("currency", market.get("currency"));
        out.add("pricesIncludeTax", market.get("pricesIncludeTax"));
        out.add("payInStore", market.get("payInStore"));
        out.addProperty("homePageDisplayStyle", Http.str(market, "homePageDisplayStyle", "vertical"));
        out.add("categories", catalogue.inMarket("categories", market.get("marketId").getAsInt()));
        out.add("products", products);
        out.add("titles", catalogue.data.get("titles"));
        return h.send(out);
    }

    private Http defaultProduct(Http h, JsonObject r) {
        JsonArray products = catalogue.inMarket("products", catalogue.market(Http.num(r, "marketId", 0)).get("marketId").getAsInt());
        if (products.size() == 0) return h.error(404, "no products");
        JsonObject out = new JsonObject();
        out.add("sku", products.get(0).getAsJsonObject().get("sku"));
        return h.send(out);
    }

    private Http banners(Http h, JsonObject r) {
        JsonArray out = new JsonArray();
        int marketId = Http.num(r, "marketId", 0);
        for (JsonElement e : marketId == 0 ? catalogue.array("banners") : catalogue.inMarket("banners", marketId)) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.remove("marketIds");
            b.addProperty("image", baseUrl + "files/" + b.get("image").getAsString());
            out.add(b);
        }
        return h.send(wrap("banner", out));
    }

    /** The information pages of a market, each at its full address on this server. */
    private JsonArray staticPages(int marketId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : catalogue.inMarket("staticPages", marketId)) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("url", baseUrl + p.get("url").getAsString());
            out.add(p);
        }
        return out;
    }

    /** Templates of a product, a page at a time: the cursor is the index to start from. */
    private Http listTemplates(Http h, JsonObject r) {
        String productId = Http.str(r, "id", "");
        int start = 0;
        try {
            start = Integer.parseInt(Http.str(r, "cursor", "0"));
        } catch (NumberFormatException ignored) {
        }
        int page = Http.num(catalogue.data, "templatePageSize", 10);
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : catalogue.array("templates")) {
            JsonObject t = e.getAsJsonObject();
            for (JsonElement p : t.getAsJsonArray("products")) if (p.getAsString().equals(productId)) all.add(t);
        }
        JsonArray data = new JsonArray();
        Map<String, JsonObject> labels = new LinkedHashMap<>();
        for (int i = start; i < Math.min(all.size(), start + page); i++) {
            JsonObject t = all.get(i);
            JsonObject d = new JsonObject();
            for (String k : new String[]{"id", "order", "version", "revision", "thumbnail"}) d.add(k, t.get(k).deepCopy());
            data.add(absolute(d));
            for (JsonElement l : t.has("labels") ? t.getAsJsonArray("labels") : new JsonArray()) {
                JsonObject label = labels.computeIfAbsent(l.getAsString(), n -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", n);
                    o.addProperty("order", labels.size());
                    o.add("templates", new JsonArray());
                    return o;
                });
                label.getAsJsonArray("templates").add(t.get("id"));
            }
        }
        JsonArray labelArray = new JsonArray();
        labels.values().forEach(labelArray::add);
        JsonObject cursor = new JsonObject();
        boolean more = start + page < all.size();
        cursor.addProperty("hasAfter", more);
        cursor.addProperty("after", more ? String.valueOf(start + page) : "");
        JsonObject out = new JsonObject();
        out.add("data", data);
        out.add("labels", labelArray);
        out.add("cursor", cursor);
        return h.send(out);
    }

    private Http getTemplate(Http h, JsonObject r) {
        JsonObject t = catalogue.find("templates", "id", Http.str(r, "templateId", ""));
        if (t == null) return h.error(404, "no such template");
        JsonObject out = t.deepCopy();
        out.remove("labels");
        return h.send((JsonObject) absolute(out));
    }

    /**
     * Template files (images and the cover frame) are named relative to the catalogue's files: the
     * app fetches them by full URL.
     */
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                JsonElement v = m.getValue();
                if ((m.getKey().equals("original") || m.getKey().equals("resized") || m.getKey().equals("coverElement1")) && !v.isJsonObject()) {
                    m.setValue(url(v));
                } else {
                    absolute(v);
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) absolute(v);
        }
        return e;
    }

    private JsonElement url(JsonElement v) {
        if (v.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : v.getAsJsonArray()) out.add(url(x));
            return out;
        }
        String s = v.getAsString();
        return new com.google.gson.JsonPrimitive(s.startsWith("http") ? s : baseUrl + "files/" + s);
    }

    // ---------------------------------------------------------------- IMP and place names

    private Http impRecord(Http h, String route, JsonObject r) {
        String device = Http.str(r, "deviceId", "");
        if (device.isEmpty()) return h.error(400, "deviceId is required");
        deviceProjects.put(device + " " + route + " " + (r.has("product") ? r.get("product") : r.get("story")), r);
        JsonObject out = new JsonObject();
        out.addProperty("status", "ok");
        out.addProperty("statusCode", 200);
        return h.send(out);
    }

    private Http impTrack(Http h, JsonObject r) {
        JsonArray list = notifications.get(Http.str(r, "deviceId", ""));
        boolean found = false;
        if (list != null) {
            for (JsonElement e : list) {
                JsonObject n = e.getAsJsonObject().getAsJsonObject("notification");
                if (Http.str(n, "reference", "").equals(Http.str(r, "notificationId", null))) {
                    e.getAsJsonObject().addProperty("tracked", Http.str(r, "action", ""));
                    found = true;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", found ? "ok" : "not found");
        out.addProperty("statusCode", found ? 200 : 404);
        return h.send(out);
    }

    /** Title and subtitle of the named place nearest the given points' centre, within its radius. */
    private Http placeName(Http h, JsonObject r) {
        double lat = 0, lng = 0;
        int n = 0;
        JsonArray points = r.has("locations") ? r.getAsJsonArray("locations") : new JsonArray();
        for (JsonElement e : points) {
            lat += Http.dbl(e.getAsJsonObject(), "lat", 0);
            lng += Http.dbl(e.getAsJsonObject(), "lng", 0);
            n++;
        }
        if (n == 0 && h.query.containsKey("lat")) {
            lat = Double.parseDouble(h.query.get("lat"));
            lng = Double.parseDouble(h.query.getOrDefault("lng", h.query.getOrDefault("lon", "0")));
            n = 1;
        }
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        if (n > 0) {
            for (JsonElement e : catalogue.array("places")) {
                JsonObject p = e.getAsJsonObject();
                double d = km(lat / n, lng / n, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
                if (d <= Http.dbl(p, "radiusKm", 25) && d < bestKm) {
                    best = p;
                    bestKm = d;
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("title", best != null ? best.get("title").getAsString() : "Unable to find title");
        out.addProperty("subtitle", best != null ? best.get("subtitle").getAsString() : "Unable to find subtitle");
        return h.send(out);
    }
}
