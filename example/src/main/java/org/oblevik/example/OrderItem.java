/*
 * Child side of the order link: join column order_id, which references id, becomes the relation's
 * slave column.
 */
package org.oblevik.example;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * 订单明细
 */
@Data
@Table(name = "order_item")
public class OrderItem {

    private Long id;

    @NotNull
    private String product;

    @ManyToOne
    @JoinColumn(name = "order_id", referencedColumnName = "id")
    private Order order;

}
