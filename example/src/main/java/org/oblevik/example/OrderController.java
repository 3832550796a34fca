/*
 * Exposes order and order-item endpoints whose mappings ResourceMetaManager collects. Each
 * jsonschema endpoint passes a class and a base path to the manager and returns the schema it
 * builds. Paths under /orders become the order schema's crudmappings. The nested
 * /orders/{orderId}/order_items paths follow the layout the tests expect under relationMappings.
 */
package org.oblevik.example;

import org.oblevik.jsonmeta.JsonSchema;
import org.oblevik.jsonmeta.ResourceMetaManager;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 订单接口：ResourceMetaManager读取这些接口的映射，并提供JSON Schema
 */
@RestController
public class OrderController {

    /**
     * Produces value for the CRUD endpoints; the manager records it, and the tests expect
     * endpoints producing other types to be left out.
     */
    private static final String JSON = "application/json;charset=UTF-8";

    private static final String SCHEMA_JSON = "application/schema+json";

    private final ResourceMetaManager resourceMetaManager;

    public OrderController(ResourceMetaManager resourceMetaManager) {
        this.resourceMetaManager = resourceMetaManager;
    }

    /**
     * Passing /orders fills crudmappings from the endpoints below. A call with a null base path
     * leaves crudmappings null until a later call supplies one.
     */
    @GetMapping(value = "/orders/jsonschema", produces = SCHEMA_JSON)
    public JsonSchema orderSchema() {
        return resourceMetaManager.fetchJsonSchema(Order.class, "/orders");
    }

    @GetMapping(value = "/order_items/jsonschema", produces = SCHEMA_JSON)
    public JsonSchema orderItemSchema() {
        return resourceMetaManager.fetchJsonSchema(OrderItem.class, "/order_items");
    }

    @PostMapping(value = "/orders/pages", produces = JSON)
    public String page() { return "[]"; }

    @PostMapping(value = "/orders", produces = JSON)
    public Order create(@RequestBody Order order) { return order; }

    @GetMapping(value = "/orders/{id}", produces = JSON)
    public Order detail(@PathVariable Long id) { return new Order(); }

    @PutMapping(value = "/orders/{id}", produces = JSON)
    public Order update(@PathVariable Long id, @RequestBody Order order) { return order; }

    @DeleteMapping(value = "/orders/{id}", produces = JSON)
    public void delete(@PathVariable Long id) { }

    /**
     * Declares no produces type, yet the tests expect this path under the key import_excel, built
     * from the segments after /orders.
     */
    @PostMapping(value = "/orders/import/excel", consumes = "multipart/form-data")
    public void importExcel() { }

    /**
     * Its middle segment equals the relation name order_items, so, as with the tests' items
     * relation, it is expected in crudmappings under that name with the description "订单明细 - 分页列表".
     */
    @PostMapping(value = "/orders/order_items/pages", produces = JSON)
    public String orderItemsPage() { return "[]"; }

    @PostMapping(value = "/orders/{orderId}/order_items/pages", produces = JSON)
    public String itemPage(@PathVariable Long orderId) { return "[]"; }

    @GetMapping(value = "/orders/{orderId}/order_items/{orderItemId}", produces = JSON)
    public OrderItem itemDetail(@PathVariable Long orderId, @PathVariable Long orderItemId) { return new OrderItem(); }

    @PutMapping(value = "/orders/{orderId}/order_items/{orderItemId}", produces = JSON)
    public OrderItem itemUpdate(@PathVariable Long orderId, @PathVariable Long orderItemId, @RequestBody OrderItem item) { return item; }

    @DeleteMapping(value = "/orders/{orderId}/order_items/{orderItemId}", produces = JSON)
    public void itemDelete(@PathVariable Long orderId, @PathVariable Long orderItemId) { }

}
