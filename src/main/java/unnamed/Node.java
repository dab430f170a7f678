/*
 * Holds five int values plus a next reference, so nodes can be chained into a singly linked list.
 */
package unnamed;

final class Node {
   int row;
   int col;
   int third;
   int fourth;
   int fifth;
   Node next;
}
