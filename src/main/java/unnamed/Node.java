package unnamed;

final class Node {
   int first;
   int second;
   int third;
   int fourth;
   int fifth;
   Node next;
}
