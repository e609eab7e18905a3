/* Stand-in for the native vkkp2p P2P engine that P2PManager.checkLib extracts from the classpath resources
 * com/talmefen/p2p/vkkp2p.bin and vkkp2p64.bin and loads with System.load: it exports nothing, since the
 * stand-in com.talmefen.p2p.Vkkp2pi in stubs/ does its work in Java. It exists so that the load succeeds. */
